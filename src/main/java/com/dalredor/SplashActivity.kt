package com.dalredor

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dalredor.databinding.ActivitySplashBinding
import com.dalredor.util.SafeUserMessage
import java.util.concurrent.Executors

/**
 * Launcher: shows the bootstrap stages, runs ApiBootstrapper.bootstrap and hands on to
 * MainActivity with the action, data and extras it was started with (deep links go on).
 */
class SplashActivity : AppCompatActivity() {
  internal val mainHandler = Handler(Looper.getMainLooper())
  internal lateinit var stageText: TextView
  private lateinit var binding: ActivitySplashBinding
  private val executor = Executors.newSingleThreadExecutor()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding = ActivitySplashBinding.inflate(layoutInflater)
    setContentView(binding.root)
    stageText = binding.stageText
    binding.versionText.text = "نسخه 3.8.6"
    binding.retryBtn.setOnClickListener { startBootstrap() }
    // A cached bootstrap goes straight on, unless MainActivity sent us here because it had none.
    if (!intent.getBooleanExtra("extra_require_bootstrap", false) && ApiBootstrapper.restoreCachedState(applicationContext)) {
      openMain()
      return
    }
    startBootstrap()
  }

  override fun onDestroy() {
    executor.shutdownNow()
    super.onDestroy()
  }

  internal fun stageToText(stage: String): String = when (stage) {
    "connect" -> "در حال اتصال به سرور..."
    "config" -> "دریافت تنظیمات..."
    "home" -> "آماده‌سازی صفحه اصلی..."
    "done" -> "ورود به برنامه..."
    else -> stage
  }

  private fun startBootstrap() {
    binding.progress.visibility = View.VISIBLE
    binding.errorText.visibility = View.GONE
    binding.retryBtn.visibility = View.GONE
    val appCtx = applicationContext
    val onStage = StageTextUpdater(this)
    executor.execute {
      try {
        ApiBootstrapper.bootstrap(appCtx, onStage)
        mainHandler.post { if (!isFinishing && !isDestroyed) openMain() }
      } catch (t: Throwable) {
        mainHandler.post {
          if (isFinishing || isDestroyed) return@post
          binding.progress.visibility = View.GONE
          binding.errorText.text = SafeUserMessage.fromThrowable(t, "اتصال به سرور برقرار نشد")
          binding.errorText.visibility = View.VISIBLE
          binding.retryBtn.visibility = View.VISIBLE
        }
      }
    }
  }

  private fun openMain() {
    val next = Intent(this, MainActivity::class.java).apply {
      action = intent?.action
      data = intent?.data
      intent?.extras?.let { putExtras(it) }
      removeExtra("extra_require_bootstrap")
    }
    startActivity(next)
    finish()
  }
}
