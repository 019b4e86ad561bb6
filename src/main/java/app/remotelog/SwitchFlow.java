/*
 * Wraps an upstream Flow so that each collect sends the upstream values through a new
 * FlowCollectorState, whose mode is chosen by index, before they reach the downstream collector. A
 * fresh collector state is created for every collect call, so separate collections never share
 * one.
 */
package app.remotelog;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public final class SwitchFlow implements Flow<Boolean> {
    public final int index;
    public final Flow upstream;

    public SwitchFlow(Flow flow, int index) {
        this.index = index;
        this.upstream = flow;
    }

    @Override
    public final Object collect(FlowCollector flowCollector, Continuation continuation) {
        Object result;
        switch (this.index) {
            case 0:
                // Indices 0 and 1 are swapped: index 0 uses mode 1 and index 1 uses mode 0.
                // Indices 2 to 8 use the same number as the index.
                result = this.upstream.collect(new FlowCollectorState(1, flowCollector), continuation);
                break;
            case 1:
                result = this.upstream.collect(new FlowCollectorState(0, flowCollector), continuation);
                break;
            case 2:
                result = this.upstream.collect(new FlowCollectorState(2, flowCollector), continuation);
                break;
            case 3:
                result = this.upstream.collect(new FlowCollectorState(3, flowCollector), continuation);
                break;
            case 4:
                result = this.upstream.collect(new FlowCollectorState(4, flowCollector), continuation);
                break;
            case 5:
                result = this.upstream.collect(new FlowCollectorState(5, flowCollector), continuation);
                break;
            case 6:
                result = this.upstream.collect(new FlowCollectorState(6, flowCollector), continuation);
                break;
            case 7:
                result = this.upstream.collect(new FlowCollectorState(7, flowCollector), continuation);
                break;
            case 8:
                result = this.upstream.collect(new FlowCollectorState(8, flowCollector), continuation);
                break;
            default:
                // Any other index, negative ones included, uses mode 9.
                result = this.upstream.collect(new FlowCollectorState(9, flowCollector), continuation);
                break;
        }
        // If the upstream suspended, COROUTINE_SUSPENDED is passed up so the caller suspends as
        // well. Otherwise collection has finished and Unit is returned.
        return result != CoroutineSingletons.COROUTINE_SUSPENDED ? Unit.INSTANCE : result;
    }
}
