/*
 * Finds minimum-cost routes with a bucket queue (Dial's method) in place of a heap. createQueue
 * scans every link for the smallest positive cost and uses it as the bucket width of a
 * BucketQueue, which it returns as the CostQueue. Each added entry goes into bucket floor(cost /
 * width). poll takes the lowest-numbered bucket and returns its cheapest entry.
 */
package jp.ac.ut.csis.pflow.routing.logic;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.ac.ut.csis.pflow.routing.res.Link;
import jp.ac.ut.csis.pflow.routing.res.Network;

/**
 * Dial法 (バケットキュー) による最小コスト経路探索
 * <p>
 * バケット幅はネットワークで最小の正のリンクコスト
 */
public class Dial extends ARoutingLogic {

	@Override
	protected CostQueue createQueue(Network network, Map<Link, Double> costs) {
		// Starting at Double.MAX_VALUE lets any positive cost replace it. For example, link costs
		// 0, 30 and 12.5 give width 12.5.
		double width = Double.MAX_VALUE;
		for (Link link : network.listLinks()) {
			double cost = getCost(link, costs);
			if (cost > 0 && cost < width) {
				width = cost;
			}
		}
		// If no link has a positive cost (no links, or all zero), the width falls back to 1.0.
		return new BucketQueue(width == Double.MAX_VALUE ? 1.0d : width);
	}

	/**
	 * コストを幅 width のバケットに分けるキュー．空でないバケットだけを番号順に保持する．
	 * 同じバケット内ではコスト最小の要素から取り出す (コスト0のリンクがあっても正しく探索するため)
	 */
	private static class BucketQueue implements CostQueue {
		private double __width;
		private TreeMap<Long, List<QueueEntry>> __buckets;

		private BucketQueue(double width) {
			__width = width;
			__buckets = new TreeMap<Long, List<QueueEntry>>();
		}

		@Override
		public void add(String id, double cost) {
			// With width 12.5, cost 30 gives floor(2.4) = 2, so the entry goes into bucket 2.
			long index = (long) Math.floor(cost / __width);
			List<QueueEntry> bucket = __buckets.get(index);
			if (bucket == null) {
				bucket = new ArrayList<QueueEntry>();
				__buckets.put(index, bucket);
			}
			bucket.add(new QueueEntry(id, cost));
		}

		@Override
		public QueueEntry poll() {
			// The TreeMap keeps bucket numbers sorted, so firstEntry is the lowest non-empty
			// bucket.
			Map.Entry<Long, List<QueueEntry>> first = __buckets.firstEntry();
			if (first == null) {
				return null;
			}
			List<QueueEntry> bucket = first.getValue();
			// Scans the bucket linearly for the smallest cost; on a tie the earliest position
			// wins.
			int min = 0;
			for (int i = 1; i < bucket.size(); i++) {
				if (bucket.get(i).__cost < bucket.get(min).__cost) {
					min = i;
				}
			}
			QueueEntry entry = bucket.get(min);
			// Overwrites the taken slot with the last entry and drops the last, so removal is
			// O(1). Order inside a bucket is not kept, and does not need to be, because poll
			// always scans the whole bucket.
			bucket.set(min, bucket.get(bucket.size() - 1));
			bucket.remove(bucket.size() - 1);
			// Dropping emptied buckets keeps isEmpty exact and makes sure firstEntry always has an
			// entry to return.
			if (bucket.isEmpty()) {
				__buckets.remove(first.getKey());
			}
			return entry;
		}

		@Override
		public boolean isEmpty() {
			return __buckets.isEmpty();
		}
	}
}
