package com.jalteria.bcalculator.ui.home

import android.Manifest
import android.animation.ValueAnimator
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.text.TextWatcher
import android.util.Size
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.jalteria.bcalculator.R
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.time.LocalDate
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

@RequiresApi(Build.VERSION_CODES.O)
class HomeFragment : Fragment() {

    private lateinit var ctx: Context
    private lateinit var cameraExecutor: ExecutorService
    private lateinit var root: View

    private lateinit var prefCam: SharedPreferences

    private lateinit var imageAnalysis: ImageAnalysis
    private lateinit var cameraProvider: ProcessCameraProvider
    private lateinit var cameraSelector: CameraSelector
    private var camAdLoader: AdLoader? = null


    private var camOpened = false
    private var camReady = false

    private var level = 0
    private var showResult = false
    private var error = ERROR.NONE
    private var camEqu = EQUATION()

    private var camCreditFree = 0
    private var camCreditCharged = 0
    /**
     * The bottom ratio starts equal to the media ratio of 4:3.
     */
    private var camAdRatio = 4f / 3f
    private var camAdBotRatio = camAdRatio
    private val creditDailyFree = 5


    /**
     * The animation runs 500 ms per daily credit: 5 credits give 0 to 5 over 2500 ms.
     */
    private val camInputShowAnim: ValueAnimator = ValueAnimator
        .ofFloat(0F, this.creditDailyFree.toFloat())
        .setDuration(500*this.creditDailyFree.toLong())
    private val camInputHideAnim: ValueAnimator =
        ValueAnimator.ofFloat(1F, 0F)
            .setDuration(200)


    private lateinit var baseInputLL:LinearLayout
    private lateinit var camInputLL:LinearLayout
    private lateinit var adCamLL:LinearLayout
    private lateinit var displayLL : LinearLayout
    private lateinit var adCamCV : CardView

    private lateinit var camCreditTV: TextView
    private lateinit var mainWinET: EditText
    private lateinit var mainWinTW: TextWatcher

    private fun analyzeImage() {
        val startTime = System.currentTimeMillis()
        this.cameraSelector = CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_BACK)
            .build()
        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())
        cameraProviderFuture.addListener({
            this.cameraProvider = cameraProviderFuture.get()
            // The target resolution uses the preview's current size, so the view must exist and be
            // laid out when the provider future completes.
            this.imageAnalysis = ImageAnalysis.Builder()
                .setTargetResolution(Size(
                    view!!.findViewById<PreviewView>(R.id.pv_preview).width,
                    view!!.findViewById<PreviewView>(R.id.pv_preview).height))
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
                .also {
                    // The analyzer runs on the single-thread cameraExecutor. The ML Kit task
                    // listeners below run on the main thread, so they may touch views.
                    it.setAnalyzer(this.cameraExecutor) { imageProxy ->
                        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
                        val rotationDegrees = imageProxy.imageInfo.rotationDegrees
                        val image = InputImage.fromMediaImage(imageProxy.image!!, rotationDegrees)
                        recognizer.process(image)
                            .addOnSuccessListener { visionText ->
                                this.level = 0
                                this.showResult = false
                                this.error = ERROR.NONE
                                val visionStr = visionText.text
                                val equStr = this.extractEquText(visionStr)
                                if(visionStr.isNotEmpty()) {
                                    this.camEqu = this.parseEquation(equStr)
                                    // Accept only when the equation covers enough of the recognized text
                                    if(this.showResult && visionStr.length * 0.3F < equStr.length) {
                                        this.pauseCamera()
                                        this.consumeCamCredit(1)
                                        this.mainWinET.setText(this.camEqu.str)
                                        this.mainWinET.setSelection(this.camEqu.str.length)
                                        this.showResult(this.camEqu.result.str)
                                    }
                                }
                                // Give up scanning after 3 seconds
                                if(System.currentTimeMillis() > startTime + 3000) {
                                    this.pauseCamera()
                                    this.readyCamera()
                                    Toast.makeText(this.ctx, getString(R.string.no_equation), Toast.LENGTH_SHORT).show()
                                }
                            }
                            .addOnFailureListener {
                                Toast.makeText(this.ctx, getString(R.string.no_equation), Toast.LENGTH_SHORT).show()
                            }
                            .addOnCompleteListener {
                                // The frame is closed in the complete listener so it is released
                                // on both success and failure. With KEEP_ONLY_LATEST, no new frame
                                // arrives until it is closed.
                                imageProxy.close()
                            }
                    }
                }
            try {
                // Binding failures show a toast instead of propagating out of the listener.
                this.cameraProvider.bindToLifecycle(this, this.cameraSelector, this.imageAnalysis)
            } catch (e: Exception) {
                Toast.makeText(this.ctx, "error", Toast.LENGTH_SHORT).show()
            }
        }, ContextCompat.getMainExecutor(requireContext()))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only the result for request code 99 is handled, and other codes are ignored.
        if(requestCode == 99) {
            // An empty result array, as on a cancelled request, counts as a denial.
            if(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) this.readyCamera()
            else this.showCamPermissionNoti()
        }
    }

    private fun checkCamPermission() {
        if(ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            this.readyCamera()
        else this.requestCamPermission()
    }

    private fun checkCameraHardware(context: Context): Boolean {
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
    }

    private fun loadCamAds() {
        this.camAdLoader = AdLoader.Builder(this.ctx, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
            .forNativeAd { ad ->
                val template: TemplateView = this.root.findViewById(R.id.my_template_cam)
                template.setNativeAd(ad, this.camAdRatio, this.camAdBotRatio, 1)
                // The ad container is revealed only once the loader has finished, and its card
                // takes the template's media weight.
                if(this.camAdLoader?.isLoading == false) {
                    this.adCamLL.visibility = View.VISIBLE
                    val mediaWeight = template.mediaWeight
                    val params = this.adCamCV.layoutParams as LinearLayout.LayoutParams
                    params.weight = mediaWeight
                    this.adCamCV.layoutParams = params
                }
            }
            .withAdListener(object : AdListener() {})
            .withNativeAdOptions(NativeAdOptions.Builder()
                .setVideoOptions(VideoOptions.Builder().setStartMuted(true).build())
                .setAdChoicesPlacement(2)
                .setMediaAspectRatio(2)
                .build())
            .build()
        this.camAdLoader!!.loadAd(AdRequest.Builder().build())
    }

    private fun destroyCamAds() {
        this.adCamLL.visibility = View.INVISIBLE
        val template: TemplateView = this.root.findViewById(R.id.my_template_cam)
        template.destroyNativeAd()
    }

    private fun initCamera() {
        destroyCenterAds()
        loadCamAds()
        // A fresh executor is created on each init because closeCamera shuts the previous one
        // down.
        this.cameraExecutor = Executors.newSingleThreadExecutor()
        this.prefCam = ctx.getSharedPreferences("cam", Context.MODE_PRIVATE)
        // The default applies to a first launch, which starts with the full daily free credit.
        this.camCreditFree = this.prefCam.getInt("creditFree", this.creditDailyFree)
        this.camCreditCharged = this.prefCam.getInt("creditCharged", 0)

        val lastAccessDate = this.prefCam.getLong("lastDate", 0L)
        val nowDate = LocalDate.now().toEpochDay()
        // Refill the free credit on a new day, keeping the total credit at most 100
        if(this.camCreditFree < this.creditDailyFree && lastAccessDate < nowDate) {
            this.camCreditFree = this.creditDailyFree
            // Worked example: with 98 charged credits, 98 + 5 - 100 = 3 is over the cap, so free
            // becomes 5 - 3 = 2 and the total stays at 100.
            val chargedRemain = this.camCreditCharged + this.creditDailyFree - 100
            if(chargedRemain > 0)
                this.camCreditFree = this.creditDailyFree - chargedRemain
        }
        // The date is saved on every open, even without a refill, so the refill can happen at most
        // once per calendar day.
        this.saveLastAccessDate(nowDate)

        this.camInputLL.visibility = View.VISIBLE
        this.loadCamRewardedAd()
        this.camInputShowAnim.start()
    }

    private fun openCamera() {
        this.baseInputLL.visibility = View.GONE
        // The free and charged credits are shown together as one percentage.
        this.camCreditTV.text = "${this.camCreditFree+this.camCreditCharged}%"
        showBattery()
        this.camOpened = true
        // A device without a camera gets the same notice as a denied permission.
        if(!this.checkCameraHardware(this.ctx)) this.showCamPermissionNoti()
        else this.checkCamPermission()
        // The first touch-down on the display closes the camera. Returning true consumes that
        // event.
        this.displayLL.setOnTouchListener { _, event ->
            if(event.action == MotionEvent.ACTION_DOWN) {
                closeCamera()
                true
            }
            else false
        }
    }

    private fun closeCamera() {
        this.destroyCamAds()
        this.loadCenterAds()
        this.camOpened = false
        this.camReady = false
        this.displayLL.setOnTouchListener(null)
        this.baseInputLL.visibility = View.VISIBLE
        // The use cases are unbound before the executor stops. shutdown lets an already queued
        // analysis finish.
        this.cameraProvider.unbindAll()
        this.cameraExecutor.shutdown()
        this.camInputHideAnim.start()
    }

    private fun finalCamera() {
        this.camInputLL.visibility = View.GONE
        // Re-attaching the watcher here resumes reacting to edits of the main window once the
        // camera input is gone.
        this.mainWinET.addTextChangedListener(this.mainWinTW)
    }
}
