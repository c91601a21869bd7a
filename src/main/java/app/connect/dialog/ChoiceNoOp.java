/*
 * A shared one-argument Kotlin function that unboxes its argument as a Number and ignores the
 * resulting int; a non-Number argument throws ClassCastException and null throws
 * NullPointerException.
 */
package app.connect.dialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class ChoiceNoOp extends Lambda implements Function1 {
    public static final ChoiceNoOp instance = new ChoiceNoOp();

    public ChoiceNoOp() {
        super(1);
    }

    @Override
    public Object invoke(Object obj) {
        onChoice(((Number) obj).intValue());
        return Unit.INSTANCE;
    }

    public final void onChoice(int choice) {
    }
}
