package com.jalteria.bcalculator.ui.home

import android.content.Context
import android.content.SharedPreferences
import android.text.TextWatcher
import android.util.Size
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import com.jalteria.bcalculator.R
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

class HomeFragment : Fragment() {
    private lateinit var ctx: Context
    private lateinit var prefCam: SharedPreferences

    private lateinit var mainWinTW: TextWatcher
    private lateinit var mainWinET: EditText
    private lateinit var subWinTV: TextView
    private lateinit var camNotiTV: TextView
    private lateinit var camCreditTV: TextView
    private lateinit var batteryIV: ImageView
    private lateinit var camStateIBT: ImageButton
    private lateinit var camChargeBT: Button
    private lateinit var overlayRL: RelativeLayout
    private lateinit var camNotiLL: LinearLayout

    private var camRewardedAdLoading = false
    private var camRewardedAdStartTime: Long = 0

    private var camNotiCredit = false

    private lateinit var cameraSelector: CameraSelector
    private var preview: Preview? = null
    private lateinit var cameraProvider: ProcessCameraProvider
    private var camReady: Boolean = false
    private var camCreditFree = 0
    private var camCreditCharged = 0
    private var camRewardedAd: RewardedAd? = null

    companion object {
        const val PREF_CAM_CREDIT_FREE: String = "creditFree"
        const val PREF_CAM_CREDIT_CHARGED: String = "creditCharged"
        const val PREF_CAM_LAST_DATE: String = "lastDate"
        const val CAM_CREDIT_COUNT: Int = 100
        const val AD_UNIT_ID_REWARDED: String = "YOUR_REWARDED_AD_UNIT_ID"
        const val AD_REWARD_VALUE: Int = 500
        const val AD_REWARD_MESSAGE: String = "Please check internet access, and wait for a while."
    }

    /**
     * The camReady guard keeps repeated calls from rebinding the camera and clearing the input
     * again.
     */
    private fun readyCamera() {
        if (!camReady) {
            mainWinET.setText("")
            subWinTV.text = ""
            camStateIBT.setImageResource(R.drawable.ic_baseline_circle_24)
            startCameraPreview()
            camReady = true
        }
    }

    private fun pauseCamera() {
        preview?.setSurfaceProvider(null)
        cameraProvider.unbindAll()
        camStateIBT.setImageResource(R.drawable.ic_baseline_refresh_24)
        camStateIBT.clearAnimation()
        // Cleared so the next readyCamera call restarts the preview.
        camReady = false
    }

    private fun extractEquText(sStr: String): String {
        var sEquText = ""
        var sMod = "" // "mod" 입력 진행 상태
        var lastOut = ""
        var nStr = 0
        // Walks the input one character at a time and keeps only characters that can appear in an
        // equation; everything else is dropped silently.
        while (nStr < sStr.length) {
            val j = getChar(nStr++, sStr) // 규칙에 맞는 문자열만 골라냄
            if (isDigit(j) || isOperator(j) || isSufOperator(j) ||
                j == "√" || j == "." || j == "," || j == "(" || j == "π" ||
                j == "m" || j == "o" || j == "d") {
                // A second operator right after an operator is skipped, so "+-" keeps only "+".
                // lastOut is updated only on the final branch, so the letters of "mod" never count
                // as the previous character.
                if (!isOperator(lastOut) || !isOperator(j)) {
                    // "m", "o", "d" are held back and emitted as "mod" only when all three arrive
                    // in that order. A partial "mo" followed by anything else is lost rather than
                    // passed through.
                    if (j == "m")
                        sMod = "m"
                    else if (j == "o" && sMod == "m")
                        sMod = "mo"
                    else if (j == "d" && sMod == "mo")
                        sEquText += "mod"
                    else {
                        sEquText += j
                        sMod = ""
                        lastOut = j
                    }
                } // 규칙에 맞게 골라낸 문자열을 계산 형식에 맞게 정리
            }
        }
        return sEquText
    }

    private fun showCamPermissionNoti() {
        pauseCamera()
        camNotiCredit = false
        requireView().findViewById<PreviewView>(R.id.pv_preview).visibility = View.GONE
        overlayRL.visibility = View.GONE
        camNotiTV.text = getString(R.string.no_cam)
        camNotiLL.visibility = View.VISIBLE
    }

    private fun showCamCreditChargeNoti() {
        pauseCamera()
        camNotiCredit = true
        requireView().findViewById<PreviewView>(R.id.pv_preview).visibility = View.GONE
        overlayRL.visibility = View.GONE
        // The "empty" line is prefixed only when no credit is left at all. Otherwise only the
        // charge prompt is shown.
        camNotiTV.text = (if (camCreditFree + camCreditCharged > 0) {
                ""
            } else {
                getString(R.string.credit_empty) + "\n"
            }) + getString(R.string.charge_credit)
        camNotiLL.visibility = View.VISIBLE
    }

    private fun saveCamCreditFree() {
        prefCam.edit {
            putInt(PREF_CAM_CREDIT_FREE, camCreditFree)
        }
    }

    private fun saveCamCreditCharged() {
        prefCam.edit {
            putInt(PREF_CAM_CREDIT_CHARGED, camCreditCharged)
        }
    }

    private fun saveLastAccessDate(currentTimeMillis: Long) {
        prefCam.edit {
            putLong(PREF_CAM_LAST_DATE, currentTimeMillis)
        }
    }

    /**
     * Maps the credit total onto seven battery levels in steps of CAM_CREDIT_COUNT/7, about 14.29
     * each. Example: 50 credits is at least 42.86 but below 57.14, so it shows 3 bars.
     */
    private fun showBattery() {
        val creditPer = (camCreditFree + camCreditCharged).toFloat()
        // The full icon appears only at exactly the cap. The charge button is hidden only in that
        // case.
        if (creditPer == CAM_CREDIT_COUNT.toFloat()) {
            camChargeBT.visibility = View.GONE
            batteryIV.setImageResource(R.drawable.ic_baseline_battery_charging_full_24)
        } else {
            camChargeBT.visibility = View.VISIBLE
            when {
                creditPer >= CAM_CREDIT_COUNT.toFloat() / 7 * 6 ->  batteryIV.setImageResource(R.drawable.ic_baseline_battery_6_bar_24)
                creditPer >= CAM_CREDIT_COUNT.toFloat() / 7 * 5 ->  batteryIV.setImageResource(R.drawable.ic_baseline_battery_5_bar_24)
                creditPer >= CAM_CREDIT_COUNT.toFloat() / 7 * 4 ->  batteryIV.setImageResource(R.drawable.ic_baseline_battery_4_bar_24)
                creditPer >= CAM_CREDIT_COUNT.toFloat() / 7 * 3 ->  batteryIV.setImageResource(R.drawable.ic_baseline_battery_3_bar_24)
                creditPer >= CAM_CREDIT_COUNT.toFloat() / 7 * 2 ->  batteryIV.setImageResource(R.drawable.ic_baseline_battery_2_bar_24)
                creditPer >= CAM_CREDIT_COUNT.toFloat() / 7 ->    batteryIV.setImageResource(R.drawable.ic_baseline_battery_1_bar_24)
                else -> batteryIV.setImageResource(R.drawable.ic_baseline_battery_0_bar_24)
            }
        }
    }

    /**
     * Takes the whole amount from one pool only: free credit first, then charged credit. It never
     * splits a cost across the two pools. If neither pool covers sub alone, both are zeroed.
     */
    private fun consumeCamCredit(sub: Int) {
        if (camCreditFree - sub >= 0) { // 무료 크레딧이 남아있을 경우
            camCreditFree -= sub // 무료 크레딧 차감
        } else if (camCreditCharged - sub >= 0) { // 무료 크레딧 초과 시, 충전 크레딧이 남아있을 경우
            camCreditCharged -= sub // 충전 크레딧 차감
        } else { // 둘 다 부족할 경우
            camCreditFree = 0
            camCreditCharged = 0
        }
        saveCamCreditFree()
        saveCamCreditCharged()
        // The total is shown as a percentage because CAM_CREDIT_COUNT is 100, so one credit equals
        // 1%.
        camCreditTV.text = "${camCreditFree + camCreditCharged}%"

        showBattery()
    }

    /**
     * Only charged credit grows. Any overflow above CAM_CREDIT_COUNT is cut from the charged pool,
     * so the total never exceeds the cap after charging. Example: free 40, charged 50, add 30
     * gives diff 20 and leaves charged at 60.
     */
    private fun chargeCamCredit(add: Int) {
        camCreditCharged += add // 크레딧 적립
        val diff = camCreditFree + camCreditCharged - CAM_CREDIT_COUNT // 코인 제한 100 초과 부분 계산
        if (diff > 0) { // 코인 제한 100을 초과했다면, 이 부분이 0이 될 때까지 크레딧을 차감
            camCreditCharged -= diff
        }
        saveCamCreditCharged()
        camCreditTV.text = "${camCreditFree + camCreditCharged}%"

        showBattery()
    }

    /**
     * Side effect: when false, the camera is paused and the charge notice replaces the preview.
     */
    private fun checkCamCredit(): Boolean {
        if (camCreditFree + camCreditCharged > 0) {
            return true
        }

        showCamCreditChargeNoti()
        return false
    }

    /**
     * The loading flag lets showCamRewardedAd avoid starting a second load while one is in flight.
     */
    private fun loadCamRewardedAd() {
        camRewardedAdLoading = true
        val adRequest = AdRequest.Builder().build()
        RewardedAd.load(ctx, AD_UNIT_ID_REWARDED, adRequest, object : RewardedAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                camRewardedAd = null
                camRewardedAdLoading = false
            }

            override fun onAdLoaded(rewardedAd: RewardedAd) {
                camRewardedAd = rewardedAd
                camRewardedAdLoading = false
            }
        })
    }

    private fun showCamRewardedAd() {
        // The callback is set before show so that onAdShowedFullScreenContent records the start
        // time used for the reward.
        camRewardedAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                requireView().findViewById<PreviewView>(R.id.pv_preview).visibility = View.VISIBLE
                overlayRL.visibility = View.VISIBLE
                camNotiLL.visibility = View.GONE
                camRewardedAd = null // 광고 객체 초기화
                // Loads the next ad right away so a later charge request has one ready.
                loadCamRewardedAd() // 광고 미리 로딩
                readyCamera()
            }
            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                camRewardedAd = null
            }
            override fun onAdShowedFullScreenContent() {
                camRewardedAdStartTime = System.currentTimeMillis()
                // The camera stays unbound while the ad covers the screen. Dismissal brings it
                // back through readyCamera.
                pauseCamera()
            }
        }
        if (camRewardedAd != null){
            camRewardedAd!!.show(requireActivity()) { // 광고 시청 후 크레딧 보상 지급 (시청 시간 1초마다 크레딧 1개 적립)
                // 시청 시간을 초 단위로 반올림해 보상 지급할 크레딧을 계산
                chargeCamCredit((System.currentTimeMillis() - camRewardedAdStartTime + AD_REWARD_VALUE).toInt() / 1000)
            }
        } else {
            Toast.makeText(ctx, AD_REWARD_MESSAGE, Toast.LENGTH_SHORT).show()
            if (!camRewardedAdLoading)
                loadCamRewardedAd()
        }
    }

    private fun startCameraPreview() {
        // The watcher is detached before clearing the field so the clear does not trigger the text
        // listener.
        mainWinET.removeTextChangedListener(mainWinTW)
        mainWinET.setText("")
        subWinTV.text = ""

        // With no credit, the method returns before anything is bound and the charge notice is
        // shown instead.
        if (!checkCamCredit())
            return

        requireView().findViewById<PreviewView>(R.id.pv_preview).visibility = View.VISIBLE
        overlayRL.visibility = View.VISIBLE

        cameraSelector = CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_BACK)
            .build()

        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())

        cameraProviderFuture.addListener({
            // Runs on the main executor, so views can be touched here.
            cameraProvider = cameraProviderFuture.get()
            preview = Preview.Builder()
                .setTargetResolution(Size(requireView().findViewById<PreviewView>(R.id.pv_preview).width, requireView().findViewById<PreviewView>(R.id.pv_preview).height))
                .build()

            requireView().findViewById<PreviewView>(R.id.pv_preview).scaleType = PreviewView.ScaleType.FILL_CENTER
            requireView().findViewById<PreviewView>(R.id.pv_preview).clipToOutline = true
            preview!!.setSurfaceProvider(requireView().findViewById<PreviewView>(R.id.pv_preview).surfaceProvider)

            try {
                // Any earlier binding is released first so the preview is not bound to the
                // lifecycle twice.
                cameraProvider.unbindAll()

                cameraProvider.bindToLifecycle(this, cameraSelector, preview)
            } catch (e: Exception) {
                Toast.makeText(ctx, "error", Toast.LENGTH_SHORT).show()
            }
        }, ContextCompat.getMainExecutor(requireContext()))
    }
}
