/*
 * Breadth-first search over patches seen as edges between versions. Every equality test goes
 * through the versioning Component rather than string equality, so 1.9 and 1.9.0 can match. Each
 * patch is queued at most once, and each dequeue scans the whole list, so n patches cost up to n
 * squared compares.
 */
package com.zoho.autoupgrade;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import com.zoho.versioning.Component;

/**
 * Finds the fewest patches that lead from one version to another. A patch leads from its baseVersion to its
 * patchVersion, and two versions are the same when the component compares them as 0.
 */
public class ShortestPath {
	private final List<PatchInfo> patches;
	private final String baseVersion;
	private final String latestVersion;
	private final Component component;
	
	public ShortestPath(List<PatchInfo> patches, String baseVersion, String latestVersion, Component component) {
		this.patches = patches;
		this.baseVersion = baseVersion;
		this.latestVersion = latestVersion;
		this.component = component;
	}
	
	/**
	 * @return the patches in the order they apply, or an empty list when no chain reaches latestVersion
	 */
	public List<PatchInfo> getShortestPath() {
		// Breadth first, so the first patch found that reaches latestVersion ends a shortest chain.
		// Each patch maps to the patch applied before it, null for the first.
		Map<PatchInfo, PatchInfo> previous = new HashMap<>();
		Queue<PatchInfo> queue = new ArrayDeque<>();
		// Every patch leaving baseVersion is a start; if there is none, the result is empty.
		for (PatchInfo patch : patches) {
			if (component.compare(patch.getBaseVersion(), baseVersion) == 0) {
				previous.put(patch, null);
				queue.add(patch);
			}
		}
		while (!queue.isEmpty()) {
			PatchInfo patch = queue.poll();
			if (component.compare(patch.getPatchVersion(), latestVersion) == 0) {
				LinkedList<PatchInfo> path = new LinkedList<>();
				// Follows the previous links back to a start, adding each step at the front, so
				// the list comes out in apply order.
				for (PatchInfo step = patch; step != null; step = previous.get(step)) {
					path.addFirst(step);
				}
				return path;
			}
			for (PatchInfo next : patches) {
				// The containsKey check limits each patch to one visit, which ends cycles such as
				// 1.0 to 1.1 and back to 1.0.
				if (!previous.containsKey(next) && component.compare(next.getBaseVersion(), patch.getPatchVersion()) == 0) {
					previous.put(next, patch);
					queue.add(next);
				}
			}
		}
		return new LinkedList<>();
	}
}
