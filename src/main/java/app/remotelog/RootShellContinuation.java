package app.remotelog;

// Continuation state of RootChecker.runShell.
public final class RootShellContinuation extends w4.c_2 {
public final RootChecker owner;
public int index;
public NetworkType state;
public String name;
public Object result;
public int resultFlags;

public RootShellContinuation(RootChecker owner, w4.c_2 continuation) {
super(continuation);
this.owner = owner;
}

@Override
public final Object invokeSuspend(Object result) {
this.result = result;
// Sets the high bit of resultFlags, then re-enters runShell with empty arguments; the saved fields
// carry the state.
this.resultFlags |= Integer.MIN_VALUE;
return owner.runShell(0, null, null, this);
}
}
