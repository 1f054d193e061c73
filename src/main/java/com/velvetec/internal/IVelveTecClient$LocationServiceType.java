/*
 * A node in a chain of work requests: each node keeps a manager, an optional unique name, a
 * policy, its own requests and, optionally, parent nodes. The constructor builds two id lists.
 * ownIds holds this node's request ids, and allIds holds every ancestor's ids followed by its own.
 * then() appends a node that has this node as its only parent, while getCode(list) joins several
 * nodes behind one combining request. enqueue() passes the node on only while the enqueued flag is
 * clear, and that flag is set only by fromCode(). getMessage() walks the parent links looking for
 * an id that repeats along one ancestor path.
 */
package com.velvetec.internal;

import com.velvetec.workmanager.CombineContinuationsWorker;
import com.velvetec.workmanager.OneTimeWorkRequest;
import com.velvetec.workmanager.WorkContinuation;
import com.velvetec.workmanager.WorkRequest;
import com.velvetec.workmanager.datatypes.ExistingWorkPolicy;
import com.velvetec.workmanager.datatypes.WorkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class IVelveTecClient$LocationServiceType extends WorkContinuation {

    private final GeorequestXMLOmittedException workManager;
    private final String tag;
    private final ExistingWorkPolicy existingWorkPolicy;
    private final List<? extends WorkRequest> workRequests;
    /**
     * Null for a root node, one element after then(), and one per joined node after getCode(list).
     */
    private final List<IVelveTecClient$LocationServiceType> parents;
    /**
     * Ids of this node's own requests only, in request order; containsDuplicate and
     * valueOf(continuation) read this list, not allIds.
     */
    private final List<String> ownIds;
    /**
     * Ancestor ids come first, in parent order, then own ids; because it is a list, an id reached
     * through two parents appears twice.
     */
    private final List<String> allIds;

    // Work manager this continuation belongs to
    public final GeorequestXMLOmittedException CancelReason() {
        return this.workManager;
    }

    // Unique work name, may be null
    public final String BuildConfig() {
        return this.tag;
    }

    public final ExistingWorkPolicy values() {
        return this.existingWorkPolicy;
    }

    public final List<? extends WorkRequest> valueOf() {
        return this.workRequests;
    }

    // Ids of this continuation's requests together with those of all parents
    public final List<String> getCode() {
        return this.allIds;
    }

    /**
     * Read by enqueue() but not written there; only fromCode() sets it, and nothing here clears
     * it.
     */
    private boolean enqueued;

    public final boolean CustomFields() {
        return this.enqueued;
    }

    // Marks this continuation as enqueued
    public final void fromCode() {
        this.enqueued = true;
    }

    public final List<IVelveTecClient$LocationServiceType> ClientDeviceConfigListenerNotFoundException() {
        return this.parents;
    }

    IVelveTecClient$LocationServiceType(GeorequestXMLOmittedException workManager, List<? extends WorkRequest> workRequests) {
        // Root node with no unique name, the KEEP policy and no parents.
        this(workManager, null, ExistingWorkPolicy.KEEP, workRequests, null);
    }

    IVelveTecClient$LocationServiceType(GeorequestXMLOmittedException workManager, String tag, ExistingWorkPolicy existingWorkPolicy, List<? extends WorkRequest> workRequests) {
        this(workManager, tag, existingWorkPolicy, workRequests, null);
    }

    private IVelveTecClient$LocationServiceType(GeorequestXMLOmittedException workManager, String tag, ExistingWorkPolicy existingWorkPolicy, List<? extends WorkRequest> workRequests, List<IVelveTecClient$LocationServiceType> parents) {

        this.workManager = workManager;
        this.tag = tag;
        this.existingWorkPolicy = existingWorkPolicy;
        this.workRequests = workRequests;
        this.parents = parents;
        // workRequests must be non-null, since its size is read here before any other check.
        this.ownIds = new ArrayList<>(this.workRequests.size());
        this.allIds = new ArrayList<>();
        // Each parent's allIds already contains that parent's ancestors, so copying it gives the
        // whole chain; e.g. parent ids [a1] and own ids [b1, b2] give allIds [a1, b1, b2].
        if (parents != null) {
            for (IVelveTecClient$LocationServiceType parent : parents) {
                this.allIds.addAll(parent.allIds);
            }
        }

        for (int i = 0; i < workRequests.size(); i++) {
            String stringId = workRequests.get(i).getStringId();
            this.ownIds.add(stringId);
            this.allIds.add(stringId);
        }
    }

    @Override
    public final WorkContinuation then(List<OneTimeWorkRequest> workRequests) {
        // The new node reuses this node's manager, name and policy, and its allIds begins with
        // this node's allIds.
        return new IVelveTecClient$LocationServiceType(this.workManager, this.tag, this.existingWorkPolicy, workRequests, Collections.singletonList(this));
    }


    @Override
    public final void enqueue() {
        if (!this.enqueued) {
            // The node is wrapped in onStopUpdating and handed to CancelReason on whatever the
            // manager's getCode() returns; calling enqueue() twice without fromCode() in between
            // passes it twice.
            this.workManager.getCode().CancelReason(new onStopUpdating(this));
        }
    }

    // Combines the given continuations behind a single combining work request
    @Override
    public final WorkContinuation getCode(List<WorkContinuation> continuations) {
        // A single CombineContinuationsWorker request becomes the new node's only request, so its
        // id comes last in the joined node's allIds.
        OneTimeWorkRequest combineWork = new OneTimeWorkRequest.Builder(CombineContinuationsWorker.class)
                .build();
        List<IVelveTecClient$LocationServiceType> parents = new ArrayList<>(continuations.size());

        for (WorkContinuation continuation : continuations) {
            // Each element must be this concrete type, or the cast throws ClassCastException; this
            // node becomes a parent only if it is in the list itself.
            parents.add((IVelveTecClient$LocationServiceType) continuation);
        }

        return new IVelveTecClient$LocationServiceType(this.workManager,
                this.tag,
                this.existingWorkPolicy,
                Collections.singletonList(combineWork),
                parents);
    }

    @Override
    public final IncompatibleTargetSDKVersionException.CancelReason<List<WorkInfo>> getWorkInfosLiveData() {
        // Queries the manager with allIds, so the status covers every ancestor's requests as well
        // as this node's.
        return this.workManager.getCode(this.allIds);
    }

    // Whether any request id occurs again among the continuation's ancestors
    public final boolean getMessage() {
        // Starts with an empty path set, so the walk begins from this node.
        return containsDuplicate(this, new HashSet<>());
    }

    // Collects the request ids of the direct parents
    public static Set<String> valueOf(IVelveTecClient$LocationServiceType continuation) {
        Set<String> destination = new HashSet<>();
        List<IVelveTecClient$LocationServiceType> continuationsList = continuation.parents;
        if (continuationsList != null && !continuationsList.isEmpty()) {
            for (IVelveTecClient$LocationServiceType parent : continuationsList) {
                destination.addAll(parent.ownIds);
            }
        }

        return destination;
    }

    /**
     * Depth-first walk in which values holds the ids on the path from the starting node down to
     * the current one. An id found both on the path and among a direct parent's own ids counts as
     * a repeat; e.g. child [x] with parent [x] gives values {x}, parentIds {x}, so it returns
     * true.
     */
    private static boolean containsDuplicate(IVelveTecClient$LocationServiceType continuation, Set<String> values) {
        values.addAll(continuation.ownIds);

        Set<String> parentIds = valueOf(continuation);
        for (String value : values) {
            if (parentIds.contains(value)) // Check if parentIds contains the string
                return true;
        }

        // Recurses into each parent with the shared set and stops at the first branch that finds a
        // repeat, leaving that set as it is.
        List<IVelveTecClient$LocationServiceType> continuationsList = continuation.parents;
        if (continuationsList != null && !continuationsList.isEmpty()) {
            for (IVelveTecClient$LocationServiceType parentContinuation : continuationsList) {
                if (containsDuplicate(parentContinuation, values)) {
                    return true;
                }
            }
        }

        values.removeAll(continuation.ownIds); // Remove this continuation's ids before going back up
        return false;
    }
}
