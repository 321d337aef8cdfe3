/*
 * Greedily merges nearby dots, always taking the highest-scoring pair next, until the best current
 * pair scores below the threshold. Dots keep their list indices during the run: prevs and nexts
 * form a doubly linked list over those indices, with -1 at the ends, and actives marks which dots
 * survive. Candidate pairs within neighborCount links sit in a max-first queue, and outdated
 * entries are dropped when they are popped. Inactive dots are removed from the caller's list at
 * the end, keeping the order of the rest.
 */
package velox.bookmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.PriorityQueue;

public class DotMerger {

    /**
     * Number of links on each side a dot is paired across; with 3, pairs up to three links apart
     * are scored.
     */
    protected static int neighborCount = 3;

    static class MergeCambidate implements Comparable {
        double score;
        int firstIndex;
        int secondIndex;

        MergeCambidate(double score, int firstIndex, int secondIndex) {
            this.score = score;
            this.firstIndex = firstIndex;
            this.secondIndex = secondIndex;
        }

        /**
         * The arguments are reversed so the PriorityQueue yields the largest score first.
         */
        public int compareScore(MergeCambidate other) {
            return Double.compare(other.score, score);
        }

        @Override
        public int compareTo(Object o) {
            return compareScore((MergeCambidate) o);
        }
    }

    // Repeatedly merges the best scoring pair of nearby dots while its score is at least minScoreToMerge
    public static void mergeDots(ArrayList<RadiusDot> dots, DotScorer metric, double minScoreToMerge, RadiusCalculator radiusCalculator) {
        final int size = dots.size();
        if (size <= 1) {
            return;
        }

        final int[] prevs = new int[size];
        final int[] nexts = new int[size];
        {
            for (int i = 0; i < size; i++) {
                prevs[i] = i - 1;
                nexts[i] = i + 1;
            }
            prevs[0] = -1;
            nexts[size - 1] = -1;
        }

        final boolean[] actives = new boolean[size];
        Arrays.fill(actives, true);

        final PriorityQueue<MergeCambidate> queue = new PriorityQueue<MergeCambidate>();
        enqueueAllPairs(metric, dots, size, prevs, nexts, queue);

        boolean hadMerge;

        do {
            hadMerge = false;

            int firstIndexToMerge = -1;
            int secondIndexToMerge = -1;
            RadiusDot best = null;
            RadiusDot second = null;
            boolean firstIsBetter = true;
            double score = Double.NaN;

            // Pops until an entry is both live and current; if the queue empties first,
            // firstIsBetter stays true and nothing is merged.
            while (firstIsBetter && !queue.isEmpty()) {
                MergeCambidate newBest = queue.remove();

                firstIndexToMerge = newBest.firstIndex;
                secondIndexToMerge = newBest.secondIndex;

                if (!actives[firstIndexToMerge] || !actives[secondIndexToMerge]) {
                    continue;
                }

                best = dots.get(firstIndexToMerge);
                second = dots.get(secondIndexToMerge);

                // a stale entry no longer matches the current score of its dots
                score = metric.score(best, second);
                // A mismatching entry is discarded, not re-queued, because each merge pushes fresh
                // entries for the changed dot; a NaN score never equals itself, so such an entry
                // is always dropped.
                if (score == newBest.score) {
                    firstIsBetter = false;
                }
            }

            // The queue is max-first, so a best current pair below minScoreToMerge ends the outer
            // loop.
            if (!firstIsBetter && score >= minScoreToMerge) {
                RadiusDot mergedDot = RadiusDot.merge(best, second, radiusCalculator);
                dots.set(firstIndexToMerge, mergedDot);
                unlink(actives, prevs, nexts, secondIndexToMerge);

                enqueueNeighborPairs(metric, queue, dots, prevs, nexts, firstIndexToMerge);
                enqueueSkipPairs(metric, queue, dots, prevs, nexts, firstIndexToMerge);

                hadMerge = true;
            }

        } while (hadMerge);

        // Takes a snapshot before clearing, since actives is indexed by the original positions.
        RadiusDot[] newDots = dots.toArray(new RadiusDot[0]);
        dots.clear();
        for (int i = 0; i < size; i++) {
            if (actives[i]) {
                dots.add(newDots[i]);
            }
        }
    }

    /**
     * Splices the dot out of the list and marks it inactive; its own prev and next slots are left
     * stale.
     */
    private static void unlink(boolean[] actives, int[] prevs, int[] nexts, int index) {
        actives[index] = false;
        int next = nexts[index];
        int prev = prevs[index];
        if (next != -1) {
            prevs[next] = prev;
        }
        if (prev != -1) {
            nexts[prev] = next;
        }
    }

    private static void enqueueAllPairs(DotScorer metric, ArrayList<RadiusDot> dots, final int size, final int[] prevs, final int[] nexts,
            final PriorityQueue<MergeCambidate> queue) {
        // Each pair within range is pushed twice, once from each of its dots; whichever copy pops
        // second finds a dot inactive and is skipped.
        for (int secondIndex = 0; secondIndex < size; secondIndex++) {
            enqueueNeighborPairs(metric, queue, dots, prevs, nexts, secondIndex);
        }
    }

    /**
     * Walks up to neighborCount links in each direction and stops a side at -1; each entry stores
     * the earlier dot as firstIndex.
     */
    private static void enqueueNeighborPairs(DotScorer metric, PriorityQueue<MergeCambidate> queue, ArrayList<RadiusDot> dots, int[] prevs, int[] nexts, int secondIndex) {
        RadiusDot dot = dots.get(secondIndex);
        int firstIndex = prevs[secondIndex];
        int lastIndex = nexts[secondIndex];
        for (int i = 0; i < neighborCount; i++) {
            if (firstIndex != -1) {
                double s = metric.score(dots.get(firstIndex), dot);
                queue.add(new MergeCambidate(s, firstIndex, secondIndex));
                firstIndex = prevs[firstIndex];
            }
            if (lastIndex != -1) {
                double s = metric.score(dot, dots.get(lastIndex));
                queue.add(new MergeCambidate(s, secondIndex, lastIndex));
                lastIndex = nexts[lastIndex];
            }
        }
    }

    // Pairs of dots lying on opposite sides of the given dot
    private static void enqueueSkipPairs(DotScorer metric, PriorityQueue<MergeCambidate> queue, ArrayList<RadiusDot> dots, int[] prevs, int[] nexts, int secondIndex) {
        // Pairs the k-th previous dot with the (neighborCount-k)-th next dot, giving spans of
        // exactly neighborCount links across this dot; with 3 that is (2nd prev, 1st next) and
        // (1st prev, 2nd next).
        final int skipSize = neighborCount - 1;
        final int[] firsts = walkLinks(skipSize, prevs, secondIndex);
        final int[] seconds = walkLinks(skipSize, nexts, secondIndex);

        int k = firsts.length - 1;
        for (int i = 0; i < skipSize; i++, k--) {
            int firstIndex = firsts[k];
            int lastIndex = seconds[i];

            if (firstIndex == -1 || lastIndex == -1) {
                continue;
            }
            double s = metric.score(dots.get(firstIndex), dots.get(lastIndex));
            queue.add(new MergeCambidate(s, firstIndex, lastIndex));
        }
    }

    /**
     * Returns the index reached after each hop, and once -1 is hit the later slots stay -1; for
     * example, two hops over prevs 5→4→-1 give [4, -1].
     */
    private static int[] walkLinks(final int steps, final int[] links, final int cursor) {
        final int[] result = new int[steps];
        int current = cursor;
        for (int i = 0; i < steps; i++) {
            if (current != -1) {
                current = links[current];
            }
            result[i] = current;
        }
        return result;
    }

}
