package expo.modules.linknative

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the BYD trip log database from /sdcard/energydata. The files are copied
 * via ADB when it is available, otherwise read directly.
 */
internal object CarTripLog {

    private val NAMES = listOf("EC_database.db", "energydata.db", "energy.db", "EnergyConsumption.db")

    /**
     * JSON array of up to 2000 trips with start_timestamp strictly after [sinceSec].
     * "[]" when no database could be obtained.
     */
    fun read(ctx: Context, sinceSec: Long): String {
        // Leftover files are cleared first, so a stale ec.db-wal from an earlier run is never
        // paired with a new copy.
        val work = File(ctx.getExternalFilesDir(null), "cartrips").apply { mkdirs(); listFiles()?.forEach { it.delete() } }
        val dst = File(work, "ec.db")

        var pulled = false
        if (AdbClient.portOpen()) {
            // The commands run in sequence for every name; when several exist, each later match
            // overwrites ec.db and drops the earlier match's -wal and -shm. The closing true keeps a
            // missing -wal or -shm from failing the chain.
            val snap = NAMES.joinToString("; ") { n ->
                "[ -f /sdcard/energydata/$n ] && cp /sdcard/energydata/$n ${work.absolutePath}/ec.db" +
                    " && rm -f ${work.absolutePath}/ec.db-wal ${work.absolutePath}/ec.db-shm" +
                    " && { [ -f /sdcard/energydata/$n-wal ] && cp /sdcard/energydata/$n-wal ${work.absolutePath}/ec.db-wal;" +
                    " [ -f /sdcard/energydata/$n-shm ] && cp /sdcard/energydata/$n-shm ${work.absolutePath}/ec.db-shm; true; }"
            }
            // A copy only counts when the shell reports success and ec.db is non-empty.
            pulled = AdbClient.get(ctx).execInternal("sh -c '$snap'", 20_000, 4000)["ok"] == true
                && dst.exists() && dst.length() > 0L
        }
        if (!pulled) { // fall back to reading the files directly
            // Here the first readable name wins; only the -wal file is copied alongside.
            val n = NAMES.firstOrNull { File("/sdcard/energydata", it).canRead() } ?: return "[]"
            File("/sdcard/energydata", n).copyTo(dst, overwrite = true)
            File("/sdcard/energydata", "$n-wal").takeIf { it.canRead() }?.copyTo(File(work, "ec.db-wal"), overwrite = true)
        }

        val out = JSONArray()
        val db = SQLiteDatabase.openDatabase(dst.absolutePath, null, SQLiteDatabase.OPEN_READWRITE)
        try {
            db.rawQuery(
                "SELECT _id, start_timestamp, end_timestamp, duration, trip, electricity FROM EnergyConsumption " +
                    "WHERE is_deleted = 0 AND start_timestamp > ? ORDER BY start_timestamp",
                arrayOf(sinceSec.toString()),
            ).use { c ->
                while (c.moveToNext() && out.length() < 2000) out.put(JSONObject()
                    .put("id", c.getLong(0))
                    .put("start", c.getLong(1))
                    .put("end", c.getLong(2))
                    .put("duration", c.getLong(3))
                    .put("km", c.getDouble(4))
                    .put("kwh", if (c.isNull(5)) JSONObject.NULL else c.getDouble(5)))
            }
        } finally {
            db.close()
            // The copies are removed even when the query throws.
            work.listFiles()?.forEach { it.delete() } // remove the working copies
        }
        return out.toString()
    }
}
