/*
 * Wraps a Kotlin no-argument function as a Runnable that invokes it.
 */
package app.common;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class FunctionRunnable implements Runnable {
   public final Function0 block;

   public FunctionRunnable(Function0 block) {
      this.block = block;
   }

   @Override
   public final void run() {
      Object result = this.block.invoke();
      // The block must return non-null, such as Unit.
      Intrinsics.checkNotNullExpressionValue(result, "invoke(...)");
   }
}
