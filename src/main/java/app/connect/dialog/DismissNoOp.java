package app.connect.dialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Shared dismiss callback that does nothing; usable where a Function0 is required.
 */
public final class DismissNoOp extends Lambda implements Function0 {
    public static final DismissNoOp instance = new DismissNoOp();

    public DismissNoOp() {
        super(0);
    }

    @Override
    public Object invoke() {
        invokeInner();
        return Unit.INSTANCE;
    }

    public final void invokeInner() {
    }
}
