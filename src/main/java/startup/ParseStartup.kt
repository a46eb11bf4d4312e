package startup

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.fendator.capacitor.R
import com.parse.Parse

object ParseStartup {

  lateinit var context: Context
    private set

  @Volatile
  private var initialized = false
  private val waiting = mutableListOf<(Message) -> Boolean>()

  /**
   * Initializes Parse with the app's settings on the main thread's next turn, then runs the
   * callbacks that waited for it.
   */
  fun start(context: Context) {
    // Keeps the application context rather than an activity, because this object outlives
    // activities.
    this.context = context.applicationContext
    initialized = false
    Handler(Looper.getMainLooper()).post {
      Parse.initialize(
        Parse.Configuration.Builder(context)
          .applicationId(context.getString(R.string.parse_application_id))
          .server(context.getString(R.string.parse_server_url))
          .build()
      )
      // The flag is set and the queue taken under one lock. A concurrent whenInitialized therefore
      // either queues before this point or sees true.
      val ready = synchronized(this) {
        initialized = true
        waiting.toList().also { waiting.clear() }
      }
      // Callbacks run outside the lock on the main thread, each with a fresh Message. Their
      // Boolean results are ignored.
      ready.forEach { it(Message.obtain()) }
    }
  }

  fun isInitialized() = initialized

  /** Runs the callback once Parse is initialized, at once when it already is. */
  fun whenInitialized(callback: (Message) -> Boolean) {
    // Checking and queuing under one lock means no callback is lost between the two steps.
    val now = synchronized(this) { initialized.also { if (!it) waiting += callback } }
    if (now) callback(Message.obtain())
  }
}
