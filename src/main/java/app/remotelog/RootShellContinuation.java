package app.remotelog;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

// Continuation state of RootChecker.getPreferredPort.
public final class RootShellContinuation extends ContinuationImpl {
public final RootChecker owner;
public int index;
public NetworkType state;
public String name;
public Object result;
public int resultFlags;

public RootShellContinuation(RootChecker owner, ContinuationImpl continuation) {
super(continuation);
this.owner = owner;
}

@Override
public final Object invokeSuspend(Object result) {
this.result = result;
// Sets the high bit of resultFlags, then re-enters getPreferredPort with empty arguments; the saved fields
// carry the state.
this.resultFlags |= Integer.MIN_VALUE;
return owner.getPreferredPort(0, null, null, this);
}
}
