/*
 * Runs as a command-line entry point that reads vehicle values by reflection on manager classes
 * and by raw binder transactions, then prints tab-separated lines to stdout. main hands the
 * arguments to run, which starts a stdin watchdog, obtains a system Context and dispatches to one
 * of four modes. Reflective getter calls go through call, which runs them on the shared daemon
 * pool with a timeout and records still-running calls in busy so a hung getter is not resubmitted.
 * Binder reads go through svcRead on the lazily looked-up autoservice binder. loop repeats its
 * reads forever, while the other modes print a final status line and return to main.
 */
package expo.modules.linknative

import android.content.Context
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Blind-probe reader for the BYD auto APIs, started as a standalone
 * app_process entry point and talking over stdin/stdout:
 *   1. Getters can block -> every call runs on a daemon pool and is
 *      abandoned after its timeout.
 *   2. Every mode flushes and force-exits with System.exit(0) at the end.
 * The context used is the system context.
 *
 * Modes:
 *   loop  <intervalMs> <spec ...>   -> <ms>\t<idx>=<raw>;...
 *   probe <budgetMs> <cls ...>      -> <cls>\t<method>\t<arg>\t<raw>\t<err>
 *   svc   <spec ...>                -> <spec>\t-\t<raw>\t<err>
 *   fids  <name ...>                -> <DEVICE>\t<int> lines, then <name>\t<int>
 * Lines starting with "X\t" are status lines; "X\tdone" or
 * "X\tbudget_exhausted" marks completion.
 */
object ShellReader {

    // Daemon threads, so that calls abandoned after a timeout never keep the
    // process alive.
    private val pool = Executors.newCachedThreadPool { r ->
        Thread(r).apply { isDaemon = true }
    }
    // Getters whose call has not returned yet; an abandoned call that still hangs is not repeated.
    private val busy = ConcurrentHashMap.newKeySet<Pair<Method, Int?>>()

    // Binder of the "autoservice" system service, looked up via reflection;
    // null if the service is not registered or the lookup fails.
    private val autoservice: IBinder? by lazy {
        // Any failure is printed as a status line and becomes null, so later svc reads report
        // no_autoservice instead of throwing.
        try {
            Class.forName("android.os.ServiceManager").getMethod("getService", String::class.java)
                .invoke(null, "autoservice") as? IBinder
        } catch (e: Throwable) { println("X\tautoservice ${root(e)}"); null }
    }
    /**
     * Return types accepted by isGetter; their toString output is printed as the raw value.
     */
    private val simple = setOf<Class<*>>(
        Int::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!, Float::class.javaPrimitiveType!!,
        Double::class.javaPrimitiveType!!, Boolean::class.javaPrimitiveType!!, Short::class.javaPrimitiveType!!,
        Byte::class.javaPrimitiveType!!, String::class.java
    )

    @JvmStatic
    fun main(args: Array<String>) {
        // Catching Throwable here means even errors from run produce a status line before the
        // forced exit.
        try { run(args) } catch (e: Throwable) { println("X\tfatal ${e.javaClass.simpleName}: ${e.message}") }
        System.out.flush()
        // Exiting explicitly ends the process even if the runtime set-up left non-daemon threads
        // running.
        System.exit(0)
    }

    private fun run(args: Array<String>) {
        // Every mode reads args[1] or later, so fewer than two arguments is rejected before
        // anything is set up.
        if (args.size < 2) { println("X\tusage"); return }
        // Halt as soon as stdin reaches EOF, i.e. when the parent goes away.
        Thread {
            // read() returns -1 only at end of stream, which ends the drain loop; an IOException
            // ends it too.
            try { while (System.`in`.read() >= 0) { /* drain */ } } catch (_: Exception) {}
            System.out.flush()
            // halt skips shutdown hooks and ends the process at once, which is the only way an
            // endless loop mode stops from inside.
            Runtime.getRuntime().halt(0)
        }.apply { isDaemon = true }.start()
        // fids and svc never use the Context, yet they still stop here with no_context if none can
        // be made.
        val ctx = systemContext() ?: run { println("X\tno_context"); return }
        when (args[0]) {
            "probe" -> probe(ctx, args[1].toLong(), args.drop(2))
            "fids" -> fids(args.drop(1))
            "loop" -> loop(ctx, args[1].toLong(), args.drop(2))
            "svc" -> svcProbe(args.drop(1))
            else -> println("X\tunknown_mode")
        }
    }

    /**
     * Returns the system Context from ActivityThread, trying systemMain first and then the current
     * ActivityThread; each failure prints a status line.
     */
    private fun systemContext(): Context? {
        // Prepare a main Looper if there is none yet.
        try { if (Looper.getMainLooper() == null) Looper.prepareMainLooper() }
        catch (e: Throwable) { println("X\tlooper ${e.javaClass.simpleName}: ${e.message}") }
        try {
            val at = Class.forName("android.app.ActivityThread")
            // systemMain returns an ActivityThread instance, and getSystemContext is then called
            // on it.
            return at.getMethod("getSystemContext").invoke(at.getMethod("systemMain").invoke(null)) as Context
        } catch (e: Throwable) {
            println("X\tsystemMain ${root(e)}")
            try {
                val at = Class.forName("android.app.ActivityThread")
                // A null current thread means no fallback is available, so null is returned
                // without another status line.
                val cur = at.getMethod("currentActivityThread").invoke(null) ?: return null
                return at.getMethod("getSystemContext").invoke(cur) as Context
            } catch (e2: Throwable) { println("X\tcurrentActivityThread ${root(e2)}"); return null }
        }
    }

    /**
     * Reflection wraps the real error in InvocationTargetException, so the target is reported
     * instead; a 500-character message becomes its first 160 characters after the class name.
     */
    private fun root(e: Throwable): String {
        val t = if (e is InvocationTargetException) e.targetException ?: e else e
        return "${t.javaClass.simpleName}${t.message?.let { ": " + it.take(160) } ?: ""}"
    }

    /**
     * Tabs and line breaks are turned into spaces so a value can never split a tab-separated
     * output line; null becomes an empty string.
     */
    private fun clean(s: String?) = (s ?: "").replace('\t', ' ').replace('\n', ' ').replace('\r', ' ')

    /**
     * Accepts public instance methods named get* or is* that return a simple type and take either
     * no parameters or one int, e.g. getX(int) but not getInstance or getXPermission.
     */
    private fun isGetter(m: Method): Boolean {
        if (!Modifier.isPublic(m.modifiers)) return false
        if (Modifier.isStatic(m.modifiers)) return false
        if (!m.name.startsWith("get") && !m.name.startsWith("is")) return false
        if (m.name == "getInstance" || m.name == "getClass" || m.name.endsWith("Permission")) return false
        if (m.returnType !in simple) return false
        val p = m.parameterTypes
        return p.isEmpty() || (p.size == 1 && p[0] == Int::class.javaPrimitiveType)
    }

    /**
     * Walks every accepted getter of each class in name order, calling no-arg getters once and int
     * getters with the arguments 0 through 4.
     */
    private fun probe(ctx: Context, budgetMs: Long, classes: List<String>) {
        // The budget is checked only before each call, so the last call can run up to its 400 ms
        // timeout past the deadline.
        val deadline = System.currentTimeMillis() + budgetMs
        for (cls in classes) {
            // Classes without a working getInstance(Context) are skipped after instance prints its
            // status line.
            val target = instance(ctx, cls) ?: continue
            val getters = target.javaClass.methods.filter(::isGetter).sortedBy { it.name }
            for (m in getters) {
                val argSets: List<Int?> = if (m.parameterTypes.isEmpty()) listOf(null)
                                          else listOf(0, 1, 2, 3, 4)
                for (arg in argSets) {
                    if (System.currentTimeMillis() > deadline) { println("X\tbudget_exhausted"); return }
                    val (raw, err) = call(target, m, arg, 400)
                    println("$cls\t${m.name}\t${arg ?: "-"}\t$raw\t$err")
                }
            }
            // Flushing after each class lets the reader see partial results before the budget runs
            // out.
            System.out.flush()
        }
        println("X\tdone")
    }

    /**
     * svc is set only for binder specs and holds tx, dev and fid; cls, method and arg apply to
     * reflective specs.
     */
    private class Spec(val cls: String, val method: String, val arg: Int?, val svc: IntArray? = null)

    private fun loop(ctx: Context, intervalMs: Long, specs: List<String>) {
        val parsed = specs.map {
            val p = it.split(' ')
            // A spec that begins with a space, such as " 5 1 2", splits into an empty first field,
            // which marks it as a binder read with the next three numbers.
            if (p[0] == "") Spec("", "", null, intArrayOf(p[1].toInt(), p[2].toInt(), p[3].toInt()))
            else Spec(p[0], p[1], if (p.getOrNull(2)?.isNotEmpty() == true) p[2].toInt() else null)
        }
        /**
         * Resolved target and method for one spec index; a null map entry means the spec is
         * skipped on every pass.
         */
        class Handle(val target: Any, val m: Method)
        val resolved = parsed.mapIndexed { i, s ->
            if (s.svc != null) {
                // svc specs are read through svcRead(); the entry only marks
                // them as available.
                i to if (autoservice != null) Handle(Unit, Unit::class.java.getMethod("toString")) else null
            } else {
                // A new getInstance lookup is made per spec, so specs sharing a class each call it
                // once at start-up.
                val t = instance(ctx, s.cls)
                i to if (t == null) null else try {
                    Handle(t, if (s.arg == null) t.javaClass.getMethod(s.method)
                              else t.javaClass.getMethod(s.method, Integer.TYPE))
                } catch (e: Throwable) {
                    // A missing method disables only this spec, and the loop still starts.
                    println("X\tmethod ${s.method} ${root(e)}")
                    null
                }
            }
        }.toMap()
        /**
         * Reports how many specs resolved out of how many were given, e.g. 3/4 when one method was
         * not found.
         */
        println("X\tloop_started ${resolved.values.count { it != null }}/${parsed.size}")
        System.out.flush()
        /**
         * Never returns; the process ends only through the stdin watchdog or an outside signal.
         */
        while (true) {
            val line = buildString {
                for ((i, s) in parsed.withIndex()) {
                    // Unresolved specs are left out, but the remaining entries keep their original
                    // index in the output.
                    val h = resolved[i] ?: continue
                    val (raw, err) = if (s.svc != null) {
                        svcRead(s.svc[0], s.svc[1], s.svc[2])
                    } else call(h.target, h.m, s.arg, 300)
                    // Failed or empty reads are dropped from the line, so a pass with no values
                    // prints only the timestamp and a tab.
                    if (err.isEmpty() && raw.isNotEmpty()) append(i).append('=').append(raw).append(';')
                }
            }
            println("${System.currentTimeMillis()}\t$line")
            System.out.flush()
            // The interval is added after the reads, so the real period is the interval plus the
            // time all reads took.
            Thread.sleep(intervalMs)
        }
    }

    private fun instance(ctx: Context, cls: String): Any? = try {
        // Targets are obtained through a static getInstance(Context) method of the named class.
        Class.forName(cls).getMethod("getInstance", Context::class.java).invoke(null, ctx)
    } catch (e: Throwable) { println("X\tinstance ${cls.substringAfterLast('.')} ${root(e)}"); null }

    /**
     * Returns a raw value and an error text, exactly one of which is normally non-empty.
     */
    private fun call(target: Any, m: Method, arg: Int?, timeoutMs: Long): Pair<String, String> {
        val key = m to arg
        // A call with the same method and argument still stuck from an earlier timeout is reported
        // as Timeout without submitting another task.
        if (key in busy) return Pair("", "Timeout")
        val f = pool.submit(Callable {
            busy += key
            // The finally removes the key even when the getter throws, so only a call that never
            // returns keeps it blocked.
            try { if (arg == null) m.invoke(target) else m.invoke(target, arg) } finally { busy -= key }
        })
        // A getter that returns null yields an empty raw value with no error.
        return try { Pair(clean(f.get(timeoutMs, TimeUnit.MILLISECONDS)?.toString()), "") }
        catch (e: TimeoutException) { f.cancel(true); Pair("", "Timeout") }
        catch (e: ExecutionException) { Pair("", clean(root(e.cause ?: e))) }
        catch (e: Throwable) { Pair("", clean(root(e))) }
    }

    /**
     * Sends dev and fid as two ints in transaction tx, then reads an int status followed by a
     * float for tx 7 or an int for tx 5.
     */
    private fun svcRead(tx: Int, dev: Int, fid: Int): Pair<String, String> {
        // Other codes return two empty strings, so loop drops them and svcProbe prints empty
        // fields.
        if (tx != 5 && tx != 7) return Pair("", "")
        val binder = autoservice ?: return Pair("", "no_autoservice")
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        return try {
            data.writeInt(dev)
            data.writeInt(fid)
            binder.transact(tx, data, reply, 0)
            val status = reply.readInt()
            // On a non-zero status report only the code and never read the payload.
            if (status != 0) Pair("", "status_$status")
            else Pair(if (tx == 7) reply.readFloat().toString() else reply.readInt().toString(), "")
        } catch (e: Throwable) {
            // Transaction failures, including a dead binder, become an error text instead of
            // ending the mode.
            Pair("", clean(root(e)))
        } finally { data.recycle(); reply.recycle() }
    }

    // Spec fields: <tx> <dev> <fid>; tx 5 = get-int, tx 7 = get-float.
    private fun svcProbe(specs: List<String>) {
        // Specs with fewer than three numeric fields are skipped without any output line.
        for (spec in specs) {
            val p = spec.split(' ')
            val tx = p.getOrNull(0)?.toIntOrNull()
            val dev = p.getOrNull(1)?.toIntOrNull()
            val fid = p.getOrNull(2)?.toIntOrNull()
            if (tx == null || dev == null || fid == null) continue
            val (raw, err) = svcRead(tx, dev, fid)
            println("$spec\t-\t$raw\t$err")
        }
        println("X\tdone")
    }

    /**
     * Prints every device constant as name and value, then the value of each wanted feature name
     * found in the feature-id class or its nested classes.
     */
    private fun fids(wanted: List<String>) {
        // Value of a static Int field, or of a static Long field that fits in an Int.
        val intOf: (Field) -> Int? = { f ->
            try {
                if (Modifier.isStatic(f.modifiers)) {
                    when (val v = f.get(null)) {
                        is Int -> v
                        is Long -> if (v in Int.MIN_VALUE..Int.MAX_VALUE) v.toInt() else null
                        else -> null
                    }
                } else null
            } catch (e: Throwable) { null }
        }
        fun catalog(c: Class<*>): List<Pair<String, Int>> = c.fields.mapNotNull { f ->
            intOf(f)?.let { Pair(f.name, it) }
        }
        val subs = HashMap<String, Int>()
        val notifs = HashMap<String, Int>()
        try {
            val ids = Class.forName("android.hardware.bydauto.BYDAutoFeatureIds")
            catalog(ids).forEach { notifs[it.first] = it.second }
            // Nested-class fields are keyed as Nested.FIELD, while fields of the outer class are
            // keyed by bare field name.
            ids.classes.forEach { c -> catalog(c).forEach { subs["${c.simpleName}.${it.first}"] = it.second } }
        } catch (e: Throwable) { println("X\tfeatureIds ${root(e)}") }
        var devCount = 0
        try {
            Class.forName("android.hardware.bydauto.BYDAutoConstants").fields.forEach { f ->
                if (f.name.startsWith("BYDAUTO_DEVICE_")) { val v = intOf(f); if (v != null) { println("${f.name.removePrefix("BYDAUTO_DEVICE_")}\t$v"); devCount++ } }
            }
        } catch (e: Throwable) { println("X\tconstants ${root(e)}") }
        var found = 0
        for (want in wanted) {
            // An exact nested key wins; otherwise everything after the first dot is looked up in
            // the outer fields, e.g. A.B tries A.B, then B.
            val v = subs[want] ?: notifs[want.substringAfter('.', "")]
            if (v != null) { println("$want\t$v"); found++ }
        }
        // Summary counts let the reader tell an empty catalog apart from names that were simply
        // not found.
        println("X\tcatalog nested=${subs.size} flat=${notifs.size} devices=$devCount found=$found/${wanted.size}")
        println("X\tdone")
    }
}
