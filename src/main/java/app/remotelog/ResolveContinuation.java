/*
 * Frame for NetworkStateBinder.bindNetwork. It keeps a state int and the label step across a
 * suspension, and on resume stores the value, sets the sign bit of label and re-enters
 * bindNetwork.
 */
package app.remotelog;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ResolveContinuation extends ContinuationImpl {
    public int state;
    public Object result;
    public int label;
    public final NetworkStateBinder owner;

    public ResolveContinuation(NetworkStateBinder networkStateBinder, ContinuationImpl baseContinuation) {
        super(baseContinuation);
        this.owner = networkStateBinder;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;

        return this.owner.bindNetwork(this);
    }
}
