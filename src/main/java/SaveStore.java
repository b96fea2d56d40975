/*
 * Persists one byte buffer as the single record of a record store named prefix_suffix. loadData
 * either replaces the buffer with the stored record or, when the store is empty, stores the
 * current buffer as its first record. saveData adds or overwrites that record. Errors are
 * swallowed, and the buffer stays as it was.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveStore
{
    private String prefix,
                   suffix;

    protected BitStream stream;

    public SaveStore(int dataSize, String p, String s) {
        // The buffer starts at dataSize bytes; after a load it takes the stored record's length.
        stream = new BitStream(dataSize, true);
        prefix = p;
        suffix = s;
    }

    public final boolean hasSavedData() {
        RecordStore rs;

        try {
            // Because the store is opened with create set to true, checking for an absent store
            // creates it empty.
            rs = RecordStore.openRecordStore(new StringBuffer().append(prefix).append("_").append(suffix).toString(), true);

            if (rs.getNumRecords() != 0) {
                rs.closeRecordStore();
                return true;
            } else {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            return false;
        }

        return false;
    }

    public final void loadData() {
        RecordStore rs;

        try {
            rs = RecordStore.openRecordStore(new StringBuffer().append(prefix).append("_").append(suffix).toString(), true);

            if (rs.getNumRecords() == 0) {
                // With no record yet, the current contents become record 1, so the next load
                // returns them.
                rs.addRecord(stream.buffer, 0, stream.buffer.length);
            } else {
                stream.buffer = rs.getRecord(1);
            }

            rs.closeRecordStore();
        } catch (RecordStoreException e) {}
    }

    public final void saveData() {
        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore(new StringBuffer().append(prefix).append("_").append(suffix).toString(), true);

            if (rs.getNumRecords() == 0) {
                rs.addRecord(stream.buffer, 0, stream.buffer.length);
            } else {
                // Record 1 is the one the first addRecord created.
                rs.setRecord(1, stream.buffer, 0, stream.buffer.length);
            }

            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException ce) {}
        }
    }
}
