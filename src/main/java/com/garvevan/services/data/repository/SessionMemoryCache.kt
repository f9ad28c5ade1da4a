package com.garvevan.services.data.repository

/**
 * ذاكرة لقراءات الجلسة الحالية فقط.
 *
 * المفاتيح لا تحمل رقم المستخدم، والفصل بين الجلسات يتم من خلال معرّف الجلسة.
 * تغيّر الجلسة وانتهاء العمر يُفقدان هذه البيانات.
 */
internal class SessionMemoryCache<V>(
    private val capacity: Int,
    private val lifetimeNanos: Long,
    private val clock: () -> Long = { System.nanoTime() }
) {
    private data class Entry<V>(val value: V, val at: Long, val sequence: Long)

    /**
     * هوية قراءة جُمعت في وقت معيّن. تتضمن رقم الجلسة ورقم الفصل ورقم الزمن:
     * - رقم الجلسة يمنع خلطها بين حساب قديم وحساب جديد.
     * - رقم الفصل يتغيّر مع تغيّر الجلسة؛ أي قراءة بدأت قبله لا يمكنها إعادة إحياء
     *   مدخل تم حذفه، وإن رجعت متأخرة.
     * - رقم الزمن يمنع قراءة قديمة أنهت الشبكة بعد جديدة من الكتابة فوقها.
     */
    class Ticket internal constructor(
        val session: String,
        val generation: Long,
        val sequence: Long
    )

    init {
        require(capacity > 0 && lifetimeNanos > 0L)
    }

    private var session: String? = null
    private var generation = 0L
    private var sequence = 0L
    // Access order makes the first key the least recently read, which put evicts when over
    // capacity.
    private val entries = LinkedHashMap<String, Entry<V>>(16, 0.75f, true)

    private fun activate(identity: String) {
        // A new identity drops all entries and bumps the generation, so older tickets can no
        // longer write.
        if (session != identity) {
            entries.clear()
            session = identity
            generation++
        }
    }

    @Synchronized
    fun begin(identity: String): Ticket {
        activate(identity)
        // Each ticket gets a strictly increasing sequence, so later reads outrank earlier ones.
        return Ticket(identity, generation, ++sequence)
    }

    @Synchronized
    fun get(identity: String, key: String): V? {
        activate(identity)
        val entry = entries[key] ?: return null
        // An entry exactly lifetimeNanos old counts as expired and is removed on read.
        if (clock() - entry.at >= lifetimeNanos) {
            entries.remove(key)
            return null
        }
        return entry.value
    }

    /**
     * يقبل الكتابة فقط من قراءة بدأت في الجلسة نفسها والفصل نفسه، ولا يكتب فوق
     * مدخل كتبته قراءة أحدث منها.
     */
    @Synchronized
    fun put(ticket: Ticket, key: String, value: V): Boolean {
        if (ticket.session != session || ticket.generation != generation) return false
        val latest = entries[key]?.sequence ?: Long.MIN_VALUE
        // Equal sequence is allowed, so the same ticket may overwrite its own entry.
        if (latest > ticket.sequence) return false
        entries[key] = Entry(value, clock(), ticket.sequence)
        // Eviction runs after insert, so the new entry survives unless capacity is one and it is
        // the oldest.
        while (entries.size > capacity) entries.remove(entries.keys.first())
        return true
    }
}
