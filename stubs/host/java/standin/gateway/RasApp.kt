// Stand-in for the remote-assistance (RAS) application of the vehicle's gateway unit, a plain
// stand-in: it answers the JSON-RPC calls POSTed to ras/apiclient ({method,id,params} ->
// {id,errorcode,result}) and pushes on the ras/ws subscription the events a session goes through,
// each step set off by the app's calls: RTE up (initrte) -> requesting the code and waiting for the
// technician (startrequestaccesscode) -> the dealer connecting DEALER_DELAY_MS after the code was
// handed out (requestcurrentaccesscode) -> session running (acceptdealerconnection, the dealer
// starts a job) -> no connection (refusedealerconnection, disconnect). Jobs progress and end on the
// main looper's clock; a failed job that is still active can be restarted.
package standin.gateway

import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList

object RasApp {
    const val CODE = "482913"
    const val CODE_TIMEOUT_S = 300
    const val DEALER = "Rossi Service Point"
    /** How long after the code is handed out the dealer enters it (main looper clock). */
    const val DEALER_DELAY_MS = 10_000L
    /** A running job's step: +25 % each. */
    const val JOB_STEP_MS = 2_000L

    /** The methods the app called, in order. */
    val calls = CopyOnWriteArrayList<String>()
    private var status = "NoConnection"
    private var rte = false
    private var sessionStart = 0L
    private val jobs = linkedMapOf<Int, JSONObject>()
    private var handler: Handler? = null

    /** Registered by GatewayDevice at install: RTE down, no session, two finished jobs (one failed, still active). */
    @Synchronized
    fun install() {
        handler?.removeCallbacksAndMessages(null)
        handler = Handler(Looper.getMainLooper())
        calls.clear()
        status = "NoConnection"
        rte = false
        jobs.clear()
        val now = System.currentTimeMillis()
        jobs[1] = job(1, "Read fault codes", now - 3 * 3600_000).put("jobStatus", "Terminated").put("jobResult", "Success")
            .put("dateFinished", date(now - 3 * 3600_000 + 60_000)).put("progress", 100)
        jobs[2] = job(2, "Update engine parameters", now - 3600_000).put("jobStatus", "Terminated").put("jobResult", "Failed")
            .put("dateFinished", date(now - 3600_000 + 120_000)).put("active", true)
        GatewayDevice.http["/ras/apiclient"] = ::rpc
        GatewayDevice.streams["/ras/ws"] = { socket -> socket.push(statusEvent()) }
    }

    @Synchronized
    private fun rpc(call: GatewayDevice.Call): GatewayDevice.Reply {
        val request = JSONObject(call.text)
        val method = request.getString("method")
        calls += method
        val result: Any = when (method) {
            "initrte" -> { later { rte = true; setStatus("NoConnection") }; true }
            "startrequestaccesscode" -> { later { setStatus("RequestingAccessCode"); setStatus("WaitingForTechnicianToJoin") }; true }
            "requestcurrentaccesscode" -> {
                later(DEALER_DELAY_MS) { if (status == "WaitingForTechnicianToJoin") setStatus("AcceptOrDenyDealer") }
                JSONObject().put("_pairingCode", CODE).put("_pairingCodeTimeout", CODE_TIMEOUT_S)
            }
            "getdealerinfo" -> JSONObject().put("dealerName", DEALER)
            "acceptdealerconnection" -> {
                later {
                    sessionStart = System.currentTimeMillis()
                    setStatus("SessionRunning")
                    event("reportactivity", JSONObject().put("activity", "ReadPcmData").put("severity", "INFO").put("extra", ""))
                    run(job(3, "Read vehicle data", System.currentTimeMillis()))
                }
                true
            }
            "refusedealerconnection", "disconnect" -> { later { setStatus("NoConnection") }; true }
            "getsubscriptionsummary" -> JSONObject().put("subscritpionState", "Active")
            "getrunningjobslist" -> jobList("Running")
            "getrecentjobslist" -> jobList("Terminated")
            "restartjob" -> jobs[request.optInt("params")]?.takeIf { it.getString("jobResult") == "Failed" && it.getBoolean("active") }
                ?.let { failed -> later { run(job(failed.getInt("jobID"), failed.getString("displayText"), System.currentTimeMillis())) }; true } ?: false
            else -> return GatewayDevice.Reply(404, description = "Not Found")
        }
        val reply = JSONObject().put("id", request.getInt("id")).put("errorcode", 0).put("result", result)
        return GatewayDevice.Reply(reply.toString(), "application/json")
    }

    /** Runs [block] on the main looper after [delayMs], so it follows the reply the app is waiting for. */
    private fun later(delayMs: Long = 0, block: () -> Unit) {
        handler?.postDelayed({ synchronized(this) { block() } }, delayMs)
    }

    private fun setStatus(newStatus: String) {
        status = newStatus
        GatewayDevice.push("/ras/ws", statusEvent())
    }

    private fun event(name: String, data: JSONObject) =
        GatewayDevice.push("/ras/ws", JSONObject().put("type", "event").put("name", name).put("data", data).toString())

    private fun statusEvent() = JSONObject().put("type", "event").put("name", "connectionstatuschanged").put("data", statusData()).toString()

    private fun statusData() = JSONObject().put("ras_status", status).put("ras_status_changedReason", "NotApplicable")
        .put("rte_connected", rte).apply {
            if (status == "SessionRunning") put("startRasSessionDate", date(sessionStart)).put("currentRasSessionDate", date(System.currentTimeMillis()))
        }

    private fun job(id: Int, text: String, started: Long) = JSONObject().put("jobID", id).put("displayText", text)
        .put("jobStatus", "Running").put("jobResult", "notApplicable").put("dateStarted", date(started)).put("dateFinished", "")
        .put("active", false).put("isIndeterminate", false).put("canTerminate", true).put("isSummaryJob", false)
        .put("tasksNumber", 4).put("progress", 0).put("reportActivity", "")

    /** Starts [job]: it joins the running list and gains 25 % each JOB_STEP_MS, then ends in success. */
    private fun run(job: JSONObject) {
        val id = job.getInt("jobID")
        jobs[id] = job
        event("runningjobslistchanged", JSONObject())
        fun step() {
            val progress = job.getInt("progress") + 25
            job.put("progress", progress).put("reportActivity", "Task ${progress / 25} of 4")
            if (progress < 100) {
                event("jobinfochanged", JSONObject().put("jobID", id).put("progress", progress).put("reportActivity", job.getString("reportActivity")))
                later(JOB_STEP_MS) { step() }
            } else {
                job.put("jobStatus", "Terminated").put("jobResult", "Success").put("dateFinished", date(System.currentTimeMillis()))
                event("runningjobslistchanged", JSONObject())
            }
        }
        later(JOB_STEP_MS) { step() }
    }

    private fun jobList(jobStatus: String) = JSONArray(jobs.values.filter { it.getString("jobStatus") == jobStatus })

    private fun date(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(millis))
}
