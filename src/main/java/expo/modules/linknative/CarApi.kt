/*
 * Reads values from car service classes by reflection. Each class name resolves to a singleton
 * through a static getInstance(Context), which is cached along with any failure reason. Getters
 * run on a cached thread pool with a per-call timeout, so a hanging getter cannot block the
 * caller. probe lists and tries every getter under an overall time budget to show what exists and
 * what it returns. read calls named getters through cached Method lookups. All values pass through
 * normalize, so callers get doubles, strings or null.
 */
package expo.modules.linknative

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Shared BYD getter mechanism: reflective discovery + time-bounded, isolated
 * invocation of vendor car getters.
 */
internal object CarApi {

    /**
     * Each name expands to a _COMMON and a _GET permission, giving 32 entries in this order.
     */
    val PERMISSIONS: List<String> = listOf(
        "AC", "BODYWORK", "DOOR_LOCK", "INSTRUMENT", "PANORAMA", "SETTING",
        "STATISTIC", "SPEED", "GEARBOX", "ENERGY", "CHARGING", "TYRE",
        "ENGINE", "SENSOR", "LIGHT", "RADAR",
    ).flatMap { listOf("android.permission.BYDAUTO_${it}_COMMON", "android.permission.BYDAUTO_${it}_GET") }

    /**
     * True only for permissions granted to this app, keyed in PERMISSIONS order.
     */
    fun permissionStates(ctx: Context): Map<String, Boolean> =
        PERMISSIONS.associateWith { ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED }

    /**
     * containsKey separates "never tried" from a cached null, so a class that failed is not looked
     * up again.
     */
    private val instances = HashMap<String, Any?>() // cls -> singleton, or null once absent/failed
    private val failures = HashMap<String, String>() // cls -> reason
    /**
     * Keyed "cls#name#0" for no-arg and "cls#name#1" for indexed getters; a null value records a
     * failed lookup.
     */
    private val methods = HashMap<String, Method?>()
    /**
     * The pool adds threads as needed, and a getter that hangs keeps its thread.
     */
    private val pool = Executors.newCachedThreadPool()
    // Getters whose call has not returned yet; an abandoned call that still hangs is not repeated.
    private val busy = ConcurrentHashMap.newKeySet<Pair<Method, Int?>>()

    // Primitive + box types plus the primitive array forms.
    private val simpleReturn = setOf(
        Integer.TYPE, java.lang.Long.TYPE, java.lang.Float.TYPE, java.lang.Double.TYPE,
        java.lang.Boolean.TYPE, java.lang.Short.TYPE, java.lang.Byte.TYPE, String::class.java,
        Integer::class.java, java.lang.Double::class.java, java.lang.Float::class.java,
        java.lang.Long::class.java, java.lang.Boolean::class.java,
        IntArray::class.java, FloatArray::class.java, DoubleArray::class.java, LongArray::class.java,
    )

    /**
     * A getInstance that returns null is cached as null with no failures entry, so probe reports
     * it as "unavailable".
     */
    private fun instance(ctx: Context, cls: String): Any? {
        if (instances.containsKey(cls)) return instances[cls]
        return try {
            val c = Class.forName(cls)
            // The vendor singleton is obtained with the application context.
            c.getMethod("getInstance", Context::class.java).invoke(null, ctx.applicationContext)
                .also { instances[cls] = it }
        } catch (e: Throwable) {
            failures[cls] = describe(e)
            instances[cls] = null
            null
        }
    }

    private fun describe(t: Throwable): String {
        // Reflective invoke wraps what the getter threw, and unwrapping gives the real cause, e.g.
        // "IllegalStateException: msg".
        val e = if (t is InvocationTargetException) (t.targetException ?: t) else t
        return e.javaClass.simpleName + (e.message?.take(120)?.let { ": $it" } ?: "")
    }

    /**
     * Flattens a vendor value: booleans and numbers become doubles, primitive arrays
     * comma-separated strings, anything else its (shortened) string form.
     */
    private fun normalize(v: Any?): Any? = when (v) {
        // For example, true gives 1.0, 5 gives 5.0 and intArrayOf(1, 2) gives "1,2".
        null -> null
        is Boolean -> if (v) 1.0 else 0.0
        is Number -> v.toDouble()
        is String -> v
        is IntArray -> v.joinToString(","); is FloatArray -> v.joinToString(",")
        is DoubleArray -> v.joinToString(","); is LongArray -> v.joinToString(",")
        else -> v.toString().take(200)
    }

    /**
     * For example, public getSpeed(int): Int passes, while getSpeed(long) or a static getter does
     * not.
     */
    private fun isGetter(m: Method): Boolean {
        if (!Modifier.isPublic(m.modifiers) || Modifier.isStatic(m.modifiers)) return false
        if (m.declaringClass == Any::class.java) return false
        val n = m.name
        if (!n.startsWith("get") && !n.startsWith("is")) return false
        // `getInstance` and `getClass` are never invoked speculatively.
        if (n == "getInstance" || n == "getClass") return false
        // Keeps to return types that normalize turns into numbers or strings.
        if (m.returnType !in simpleReturn) return false
        val p = m.parameterTypes
        return p.isEmpty() || (p.size == 1 && p[0] == java.lang.Integer.TYPE)
    }

    /**
     * Returns (value, null) on success and (null, reason) on failure.
     */
    private fun call(target: Any, m: Method, arg: Int?, timeoutMs: Long): Pair<Any?, String?> {
        val key = m to arg
        // A call with the same method and arg that is still running from an earlier timeout is
        // reported as "Timeout" and not submitted again.
        if (key in busy) return null to "Timeout"
        val f = pool.submit<Any?> {
            // The key is added when the task starts and removed in finally once invoke returns or
            // throws.
            busy += key
            try { if (arg == null) m.invoke(target) else m.invoke(target, arg) } finally { busy -= key }
        }
        return try {
            normalize(f.get(timeoutMs, TimeUnit.MILLISECONDS)) to null
        } catch (e: TimeoutException) {
            // Cancelling interrupts the worker, but the key stays in busy until the invocation
            // really returns.
            f.cancel(true); null to "Timeout"
        } catch (e: ExecutionException) {
            // A getter's exception arrives here as an InvocationTargetException cause, which
            // describe unwraps.
            null to describe(e.cause ?: e)
        } catch (e: Throwable) {
            null to describe(e)
        }
    }

    /** One sweep over the given classes within [budgetMs]. Every getter is tried:
     * no-arg getters once, index getters with the arguments 0 to 4. */
    fun probe(ctx: Context, classes: List<String>, budgetMs: Long): Map<String, Any?> {
        // The deadline is checked only before each call, so a sweep can overrun by up to one 400
        // ms call.
        val deadline = System.currentTimeMillis() + budgetMs
        val probedClasses = mutableListOf<Map<String, Any?>>()
        val readings = mutableListOf<Map<String, Any?>>()
        var truncated = false
        for (cls in classes) {
            val o = instance(ctx, cls)
            if (o == null) {
                probedClasses += mapOf("cls" to cls, "ok" to false, "error" to (failures[cls] ?: "unavailable"))
                continue
            }
            // Sorting by name keeps the order of readings the same across sweeps.
            val getters = o.javaClass.methods.filter(::isGetter).sortedBy { it.name }
            probedClasses += mapOf("cls" to cls, "ok" to true, "getters" to getters.size)
            for (m in getters) {
                // For example, 3 no-arg getters and 2 indexed getters give 3 + 2×5 = 13 calls.
                val args = if (m.parameterTypes.isEmpty()) listOf<Int?>(null) else listOf(0, 1, 2, 3, 4)
                for (a in args) {
                    if (System.currentTimeMillis() > deadline) { truncated = true; break }
                    val (v, err) = call(o, m, a, 400)
                    readings += mapOf("cls" to cls, "method" to m.name, "arg" to a, "value" to v, "error" to err)
                }
                if (truncated) break
            }
            if (truncated) break
        }
        return mapOf("classes" to probedClasses, "readings" to readings, "truncated" to truncated,
            "permissions" to permissionStates(ctx))
    }

    /** Hot read: reuses cached Method handles and returns values positionally,
     * null for anything that failed, hung or has not returned yet. */
    fun read(ctx: Context, specs: List<Map<String, Any?>>): List<Any?> {
        val out = ArrayList<Any?>(specs.size)
        for (s in specs) {
            // A malformed spec still adds a null, so the output stays aligned with specs by
            // position.
            val cls = s["cls"] as? String ?: run { out += null; continue }
            val name = s["method"] as? String ?: run { out += null; continue }
            // Any Number is accepted, so a double 2.0 from the caller becomes arg 2.
            val arg = (s["arg"] as? Number)?.toInt()
            val o = instance(ctx, cls) ?: run { out += null; continue }
            // For example, "Cls#getX#1". The key records only whether there is an arg, so all
            // index values share one Method.
            val key = "$cls#$name#${if (arg == null) 0 else 1}"
            val m = if (methods.containsKey(key)) methods[key] else try {
                val mm = if (arg == null) o.javaClass.getMethod(name)
                else o.javaClass.getMethod(name, java.lang.Integer.TYPE)
                methods[key] = mm; mm
            } catch (e: Throwable) { methods[key] = null; null }
            out += if (m == null) null else {
                // Uses a shorter 250 ms timeout than probe. A timeout or failure gives null in
                // that slot.
                val (v, err) = call(o, m, arg, 250)
                if (err != null) null else v
            }
        }
        return out
    }
}
