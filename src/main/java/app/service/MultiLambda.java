/*
 * Implements one two-argument function whose branch is fixed by caseId, with the meaning of
 * captured and of both arguments depending on that branch. Cases 0 and 1 find the next delimiter
 * (a char array or a list of strings) in a CharSequence from a start index and report its position
 * and length. Case 2 reacts to a change of network type on the captured Application: it updates
 * the underlying network, schedules a reconnect worker and, unless the event is debounced or a
 * reconnect is running, replaces the running coroutine job. Cases 3 and 4 pass an update-check
 * result to the UI thread, and case 5 and the default format a string resource.
 */
package app.service;

import android.app.Activity;
import android.content.Context;
import android.net.Network;
import android.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import androidx.fragment.app.Fragment;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;
import app.remotelog.UpdateChecker;
import app.vpn.service.NetworkChangeHandler;
import app.vpn.service.NetworkUpdater;
import org.amnezia.awg.util.ReconnectWorker;
import app.remotelog.NetworkStateBinder;
import app.remotelog.NetworkType;
import app.remotelog.Watchdog;

import org.amnezia.awg.Application;
import org.amnezia.awg.activity.MainActivity;
import org.amnezia.awg.api.VersionInfo;

import app.serverlist.ServerListFragment;
import app.serverlist.VersionUpdateRunnable;

public final class MultiLambda implements Function2 {
    /**
     * Selects the branch in invoke; any value other than 0 to 5 falls to the default branch, which
     * casts captured to Context.
     */
    public final int caseId;
    /**
     * Its type must match caseId: char[] for 0, a List of String for 1, Application for 2,
     * MainActivity for 3, ServerListFragment for 4, Fragment for 5, Context otherwise; a mismatch
     * fails with ClassCastException inside invoke.
     */
    public final Object captured;

    public MultiLambda(int caseId, Object captured) {
        this.caseId = caseId;
        this.captured = captured;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        Pair result;
        // Only case 0 uses this, because it matches single characters, so every match found there
        // is one char long.
        int delimiterLength = 1;
        // Holds the delimiter that matched at the current scan position in case 1, or null when
        // none in the list matched there.
        Object match = null;
        // Stays 0 when startIndex is negative, so case 1 clamps negative starts to the beginning
        // of the sequence.
        int index = 0;
        // Cases 0 and 1 return a kotlin.Pair of (match index, match length), or null when
        // nothing matches at or after startIndex. Cases 2 to 4 return Unit.INSTANCE, and case 5
        // and the default return a formatted string.
        switch(this.caseId) {
            case 0: {
                CharSequence sequence = (CharSequence)p1;
                int startIndex = (int)(((Integer)p2));
                Intrinsics.checkNotNullParameter(sequence, "$this$DelimitedRangesSequence");
                // Case-sensitive search; for example sequence "a,b;c" with captured {',', ';'} and
                // startIndex 2 gives found 3 and the result Pair(3, 1).
                int found = StringsKt.indexOfAny(sequence, ((char[])this.captured), startIndex, false);
                if(found < 0) {
                    return null;
                }
                Integer foundIndex = found;
                result = new Pair(foundIndex, Integer.valueOf(delimiterLength));
                break;
            }
            case 1: {
                CharSequence sequence = (CharSequence)p1;
                int startIndex = (int)(((Integer)p2));
                Intrinsics.checkNotNullParameter(sequence, "$this$DelimitedRangesSequence");
                List delimiters = (List)this.captured;
                // With exactly one delimiter the search is a plain indexOf, and the Pair briefly
                // holds the delimiter string, which is turned into its length after the branch.
                if(delimiters.size() == 1) {
                    int size = delimiters.size();
                    if(size == 0) {
                        throw new NoSuchElementException("List is empty.");
                    }
                    if(size != 1) {
                        throw new IllegalArgumentException("List has more than one element.");
                    }
                    String single = (String)delimiters.get(0);
                    int found = StringsKt.indexOf(sequence, single, startIndex, false);
                    if(found < 0) {
                        return null;
                    }
                    Integer foundIndex = found;
                    result = new Pair(foundIndex, single);
                }
                else {
                    if(startIndex >= 0) {
                        index = startIndex;
                    }
                    // The range includes sequence.length() itself, so the scan also tests the
                    // position just past the last character, where only an empty delimiter can
                    // match.
                    IntProgression indices = new IntRange(index, sequence.length());
                    if(sequence instanceof String) {
                        int step = indices.getStep();
                        int last = indices.getLast();
                        // The range step is always 1 here, so this returns null only when the
                        // clamped start lies beyond the sequence length.
                        if(!(step > 0 && index <= last) && (step >= 0 || last > index)) {
                            result = null;
                            break;
                        }
                        // At each position the delimiters are tried in list order and the first
                        // match wins, even if a longer one also matches; for "x=ab" with ["a",
                        // "ab"] from index 0, position 2 matches "a", giving Pair(2, "a") and
                        // finally Pair(2, 1).
                        while(true) {
                            Iterator iterator = delimiters.iterator();
                            String candidate;
                            do {
                                if(!iterator.hasNext()) {
                                    match = null;
                                    break;
                                }
                                match = iterator.next();
                                candidate = (String)match;
                            }
                            while(!StringsKt.regionMatches(candidate, 0, ((String)sequence), index, candidate.length(), false));
                            String matched = (String)match;
                            if(matched != null) {
                                Integer matchIndex = index;
                                result = new Pair(matchIndex, matched);
                                break;
                            }
                            // Ends the scan with null once the last position, the sequence length,
                            // has been tested without a match.
                            if(index == last) {
                                result = null;
                                break;
                            }
                            index += step;
                        }
                    }
                    else {
                        // Same scan as the String branch, but it uses the CharSequence overload of
                        // regionMatches for other sequence types such as StringBuilder.
                        int step = indices.getStep();
                        int last = indices.getLast();
                        result = null;
                        if(!(step > 0 && index <= last) && (step >= 0 || last > index)) {
                            result = null;
                            break;
                        }
                        while(true) {
                            Iterator iterator = delimiters.iterator();
                            do {
                                if(!iterator.hasNext()) {
                                    match = null;
                                    break;
                                }
                                match = iterator.next();
                                String candidate = (String)match;
                                if(StringsKt.regionMatches(candidate, 0, sequence, index, candidate.length(), false)) {
                                    break;
                                }
                            }
                            while(true);
                            String matched = (String)match;
                            if(matched != null) {
                                Integer matchIndex = index;
                                result = new Pair(matchIndex, matched);
                                break;
                            }
                            if(index == last) {
                                result = null;
                                break;
                            }
                            index += step;
                        }
                    }
                }
                // Replaces the matched delimiter string with its length, so cases 0 and 1 both
                // return (index, length).
                if(result != null) {
                    result = new Pair(result.getFirst(), ((String)result.getSecond()).length());
                }
                break;
            }
            case 2: {
                Application application = (Application)this.captured;
                final NetworkType oldType = (NetworkType)p1;
                final NetworkType newType = (NetworkType)p2;
                String userAgent = Application.userAgent;
                Intrinsics.checkNotNullParameter(oldType, "oldType");
                Intrinsics.checkNotNullParameter(newType, "newType");
                Log.i("AmneziaWG/Application", "NetworkState callback: Network changed: " + oldType + " -> " + newType);
                Log.i("AmneziaWG/Application", "onNetworkChange called: " + oldType + " -> " + newType);
                // Losing the network only logs; the reconnect work waits for the next change to a
                // real network type.
                if(newType == NetworkType.NONE) {
                    Log.i("AmneziaWG/Application", "Network lost, waiting for new connection...");
                }
                else {
                    try {
                        // An unset networkState throws UninitializedPropertyAccessException, a
                        // RuntimeException, so the catch below logs it and the handler goes on.
                        NetworkStateBinder networkState = application.networkState;
                        if(networkState == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("networkState");
                            throw null;
                        }
                        Network network = networkState.getCurrentNetwork();
                        if(network != null) {
                            // The current network becomes the only underlying network.
                            NetworkUpdater.updateUnderlyingNetworks(new Network[]{network});
                        }
                    }
                    catch(Exception e) {
                        Log.w("AmneziaWG/Application", "updateUnderlyingNetworks failed", e);
                    }
                    // A separate try lets the reconnect worker be enqueued even when updating the
                    // underlying networks failed.
                    try {
                        Context applicationContext = application.getApplicationContext();
                        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                        ReconnectWorker.enqueue(applicationContext);
                    }
                    catch(Exception e1) {
                        Log.w("AmneziaWG/Application", "ReconnectWorker.enqueue failed", e1);
                    }
                    long now = System.currentTimeMillis();
                    // Events within 30 seconds of application.startTime are only logged; for
                    // example startTime 1000 and now 25000 give 24000 ms, which is below 30000, so
                    // nothing is relaunched.
                    if(now - application.startTime < 30_000L) {
                        Log.i("AmneziaWG/Application", "onNetworkChange coalesced: " + oldType + " -> " + newType + " within " + (now - application.startTime) + "ms of last reconnect");
                    }
                    else if(Watchdog.reconnecting.get()) {
                        Log.i("AmneziaWG/Application", "onNetworkChange: reconnect in progress, dropping " + oldType + " -> " + newType + " event");
                    }
                    else {
                        // The previous job is cancelled before the new one is launched, so initJob
                        // refers to only one NetworkChangeHandler job at a time.
                        Job previousJob = application.initJob;
                        if(previousJob != null) {
                            previousJob.cancel(null);
                        }
                        application.initJob = BuildersKt.launch(application.getAppScope(), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new NetworkChangeHandler(application, oldType, newType));
                    }
                }
                return Unit.INSTANCE;
            }
            case 3: {
                boolean available = (boolean)(((Boolean)p1));
                VersionInfo versionInfo = (VersionInfo)p2;
                // Shows nothing when no update is available or no version info came with the
                // result.
                if(!available || versionInfo == null) {
                    return Unit.INSTANCE;
                }
                Activity activity = (MainActivity)this.captured;
                // The dialog is posted to the main thread, because Android views must be touched
                // there.
                activity.runOnUiThread(() -> UpdateChecker.INSTANCE.showUpdateDialog(activity, versionInfo));
                return Unit.INSTANCE;
            }
            case 4: {
                boolean available = (boolean)(((Boolean)p1));
                VersionInfo versionInfo = (VersionInfo)p2;
                ServerListFragment fragment = (ServerListFragment)this.captured;
                // A detached fragment or a missing activity makes this a silent no-op. Unlike case
                // 3, the runnable also receives a false flag or a null versionInfo.
                if(fragment.isAdded()) {
                    Activity activity = fragment.getActivity();
                    if(activity != null) {
                        activity.runOnUiThread(new VersionUpdateRunnable(fragment, available, versionInfo));
                        return Unit.INSTANCE;
                    }
                }
                return Unit.INSTANCE;
            }
            case 5: {
                int resId = (int)(((Integer)p1));
                // The second argument is the only format argument; checkNotNullParameter throws
                // NullPointerException for a null value before any formatting.
                Object[] formatArgs = {(CharSequence)p2};
                Intrinsics.checkNotNullParameter(formatArgs[0], "arg");
                return ((Fragment)this.captured).getString(resId, formatArgs);
            }
            default: {
                int resId = (int)(((Integer)p1));
                Object[] formatArgs = {(CharSequence)p2};
                Intrinsics.checkNotNullParameter(formatArgs[0], "arg");
                return ((Context)this.captured).getString(resId, formatArgs);
            }
        }
        return result;
    }
}
