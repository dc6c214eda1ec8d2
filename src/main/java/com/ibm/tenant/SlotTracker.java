package com.ibm.tenant;

/**
 * Hands out slot indices, reusing freed ones before fresh ones. An index packs the row above bit
 * 16 and the column in the low 16 bits; e.g. row 2, column 5 gives 131077.
 */
class SlotTracker {

    protected int rowCur = 0;
    protected int colCur = 0;
    protected int totalSlots = TenantDataRepo.rowSize(rowCur);
    protected final IndexArrayList freeSlots = new IndexArrayList(0);

    public SlotTracker() {
        // Consumes the first fresh slot, so later callers do not receive it unless it is freed.
        this.allocate(1);
    }
    public int[] allocate(int slotNum) {
        int[] initial;
        int gap;
        int initialLength;
        int[] ret;
        synchronized (this) {
            initial = freeSlots.take(slotNum);
            initialLength = initial.length;
            gap = slotNum - initialLength;

            if (gap == 0) {
                return initial;
            }

            ret = new int[slotNum];
            // Fresh indices fill ret[0..gap) and reused ones follow. Example: slotNum 5 with 2
            // free gives 3 fresh, then the 2 reused at ret[3] and ret[4].
            for (int i = 0; i < gap; i++) {
                if (colCur == TenantDataRepo.rowSize(rowCur)) {
                    // new row needed
                    rowCur++;
                    int slotsAdded = TenantDataRepo.rowSize(rowCur);

                    // rowSize returns -1 when no further row exists. Nothing is handed out then: the
                    // row goes back, and the free and fresh slots taken so far become free again.
                    if ( -1 == slotsAdded) {
                        rowCur--;
                        freeSlots.put(initial);
                        freeSlots.put(java.util.Arrays.copyOf(ret, i));
                        throw new OutOfMemoryError(com.ibm.oti.util.Msg.getString("T0E"));
                    }

                    totalSlots += slotsAdded;
                    colCur  = 0;
                }

                // index holds the row in the upper bits and the column in the lower 16 bits
                ret[i] = (rowCur << 16) + colCur;
                colCur++;
           }
        }

        if (initialLength > 0) {
            System.arraycopy(initial, 0, ret, gap, initialLength);
        }

        return ret;
    }

    public synchronized void free(int[] indices) {
        freeSlots.put(indices);
    }

    synchronized void reset() {
        freeSlots.clear();
        rowCur = 0;
        colCur = 0;
        totalSlots = TenantDataRepo.rowSize(rowCur);
    }

    public synchronized int getTotalSlots() {
        return totalSlots;
    }

    public synchronized int getFreeSlots() {
        // Recycled slots plus the unused columns left in the current row.
        return freeSlots.size() + (TenantDataRepo.rowSize(rowCur) - colCur);
    }
}
