/*
 * Holds a direct reference to every view with an id in the fragment_home layout, so callers can
 * use them without repeated findViewById calls. A caller gets an instance from one of the inflate
 * methods, which inflate the layout and pass its root to bind, or calls bind on a root it already
 * has. bind looks up each child id in a fixed order, and the private constructor only stores the
 * results in final fields. Afterwards the binding holds no other state, and getRoot returns the
 * same root that bind was given. Every field is @NonNull and none is optional, so a layout lacking
 * any of the ids cannot be bound at all.
 */
package com.jalteria.bcalculator.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalteria.bcalculator.R;
import com.google.android.ads.nativetemplates.TemplateView;

/**
 * View binding for the fragment_home layout.
 */
public final class FragmentHomeBinding implements ViewBinding {

    /**
     * The view passed to bind, cast to ConstraintLayout. It is private and reachable only through
     * getRoot, and every public field below is a view that bind found beneath it by id.
     */
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Bound from R.id.ad_notification_view. It is the first id bind checks, so if it is absent the
     * error names it, even when other ids later in the order are also missing.
     */
    @NonNull
    public final TextView adNotificationView;

    /**
     * Each field is named after its view id with underscores removed and the following letter
     * capitalised, so R.id.bt_0 gives bt0 and R.id.bt_cam_noti_ok gives btCamNotiOk. This lets a
     * reader map any field straight back to its id in the layout.
     */
    @NonNull
    public final Button bt0;
    /**
     * bt00 is a separate Button from bt0, bound from R.id.bt_00, and both must exist for bind to
     * succeed.
     */
    @NonNull
    public final Button bt00;
    @NonNull
    public final Button bt1;
    @NonNull
    public final Button bt2;
    @NonNull
    public final Button bt3;
    @NonNull
    public final Button bt4;
    @NonNull
    public final Button bt5;
    @NonNull
    public final Button bt6;
    @NonNull
    public final Button bt7;
    @NonNull
    public final Button bt8;
    @NonNull
    public final Button bt9;

    /**
     * btBracket through btSquare are Buttons bound from ids of the form R.id.bt_name. Fields and
     * lookups follow the alphabetical order of the ids, not any order on screen.
     */
    @NonNull
    public final Button btBracket;
    @NonNull
    public final Button btC;
    /**
     * btCamCharge, btCamNotiNo and btCamNotiOk come from R.id.bt_cam_charge, R.id.bt_cam_noti_no
     * and R.id.bt_cam_noti_ok, and each multi-part id becomes one camel-case name.
     */
    @NonNull
    public final Button btCamCharge;
    @NonNull
    public final Button btCamNotiNo;
    @NonNull
    public final Button btCamNotiOk;
    /**
     * btClear and btC are distinct Buttons, bound from R.id.bt_clear and R.id.bt_c.
     */
    @NonNull
    public final Button btClear;
    @NonNull
    public final Button btDivide;
    @NonNull
    public final Button btEqual;
    @NonNull
    public final Button btFact;
    /**
     * btHist0 to btHist4 are five Buttons bound from R.id.bt_hist0 to R.id.bt_hist4. Those ids
     * have no underscore before the digit, so in each name the digit follows Hist directly.
     */
    @NonNull
    public final Button btHist0;
    @NonNull
    public final Button btHist1;
    @NonNull
    public final Button btHist2;
    @NonNull
    public final Button btHist3;
    @NonNull
    public final Button btHist4;
    @NonNull
    public final Button btMinus;
    @NonNull
    public final Button btMod;
    @NonNull
    public final Button btMultiply;
    @NonNull
    public final Button btPercent;
    @NonNull
    public final Button btPi;
    @NonNull
    public final Button btPlus;
    @NonNull
    public final Button btPoint;
    @NonNull
    public final Button btRoot;
    @NonNull
    public final Button btSquare;
    /**
     * CardView bound from R.id.cv_ad_cam. As an AndroidX card container it can hold child views of
     * its own.
     */
    @NonNull
    public final CardView cvAdCam;

    /**
     * EditText bound from R.id.et_main_window. The field is final, so the reference never changes,
     * but the widget's text and state stay mutable and are read and written through it.
     */
    @NonNull
    public final EditText etMainWindow;
    /**
     * A second EditText, bound from R.id.et_main_window_over. It is a different view from
     * etMainWindow even though the two names share a prefix.
     */
    @NonNull
    public final EditText etMainWindowOver;

    /**
     * FrameLayout bound from R.id.fl_ad_window.
     */
    @NonNull
    public final FrameLayout flAdWindow;

    /**
     * FrameLayout bound from R.id.fl_preview. It is separate from pvPreview, which bind looks up
     * on its own.
     */
    @NonNull
    public final FrameLayout flPreview;

    /**
     * ibtBackspace through ibtShare are ImageButtons bound from ids that start with ibt_, for
     * example R.id.ibt_backspace.
     */
    @NonNull
    public final ImageButton ibtBackspace;
    @NonNull
    public final ImageButton ibtCam;
    @NonNull
    public final ImageButton ibtCamClose;
    @NonNull
    public final ImageButton ibtCamState;
    @NonNull
    public final ImageButton ibtCopy;
    @NonNull
    public final ImageButton ibtHist;
    @NonNull
    public final ImageButton ibtHistI;
    @NonNull
    public final ImageButton ibtMore;
    @NonNull
    public final ImageButton ibtMoreI;
    @NonNull
    public final ImageButton ibtNav;
    @NonNull
    public final ImageButton ibtShare;

    /**
     * ImageView bound from R.id.iv_battery, the only field in the binding declared as plain
     * ImageView.
     */
    @NonNull
    public final ImageView ivBattery;

    /**
     * llAdCam through llSpaceTopMainwin are LinearLayouts bound from ids starting with ll_. Being
     * ViewGroups, each can be shown, hidden or filled as a whole section through one reference.
     */
    @NonNull
    public final LinearLayout llAdCam;
    @NonNull
    public final LinearLayout llAdWindow;

    @NonNull
    public final LinearLayout llBaseInput;

    /**
     * llCamInput, llCamInputMain and llCamInputUpSpace are three distinct LinearLayouts, from
     * R.id.ll_cam_input, R.id.ll_cam_input_main and R.id.ll_cam_input_up_space.
     */
    @NonNull
    public final LinearLayout llCamInput;
    @NonNull
    public final LinearLayout llCamInputMain;
    @NonNull
    public final LinearLayout llCamInputUpSpace;

    @NonNull
    public final LinearLayout llCamNoti;

    @NonNull
    public final LinearLayout llDisplay;

    @NonNull
    public final LinearLayout llEditResult;

    /**
     * llHist and ibtHist come from different ids, ll_hist and ibt_hist, so one is a LinearLayout
     * and the other an ImageButton despite the shared stem.
     */
    @NonNull
    public final LinearLayout llHist;

    @NonNull
    public final LinearLayout llMainWindowOver;

    @NonNull
    public final LinearLayout llMenuBtns;

    /**
     * The three space layouts come from R.id.ll_space_bottom_mainwin, R.id.ll_space_right_mainwin
     * and R.id.ll_space_top_mainwin. The id spelling mainwin is why the names end in a lower-case
     * win.
     */
    @NonNull
    public final LinearLayout llSpaceBottomMainwin;
    @NonNull
    public final LinearLayout llSpaceRightMainwin;
    @NonNull
    public final LinearLayout llSpaceTopMainwin;

    /**
     * myTemplate and myTemplateCam are TemplateView instances from the nativetemplates package,
     * bound from R.id.my_template and R.id.my_template_cam.
     */
    @NonNull
    public final TemplateView myTemplate;
    @NonNull
    public final TemplateView myTemplateCam;

    /**
     * PreviewView is the CameraX view that displays a camera preview stream. This one is bound
     * from R.id.pv_preview.
     */
    @NonNull
    public final PreviewView pvPreview;

    /**
     * RelativeLayout bound from R.id.rl_overlay.
     */
    @NonNull
    public final RelativeLayout rlOverlay;

    /**
     * tvCamCredit through tvSubWindow are TextViews bound from ids that start with tv_.
     */
    @NonNull
    public final TextView tvCamCredit;
    @NonNull
    public final TextView tvCamNoti;
    /**
     * Bound from R.id.tv_histC, where the capital C is already part of the id. It sorts before
     * tv_hist_space because an upper-case letter precedes the underscore in character order.
     */
    @NonNull
    public final TextView tvHistC;
    @NonNull
    public final TextView tvHistSpace;
    @NonNull
    public final TextView tvSpace;
    @NonNull
    public final TextView tvSubWindow;

    /**
     * Private, so instances come only from bind after every lookup has returned non-null, and no
     * field is ever null. Many parameters share a type (34 Buttons, 11 ImageButtons, 15
     * LinearLayouts), so the compiler cannot catch two swapped arguments. The call in bind must
     * therefore list them in exactly this order.
     */
    private FragmentHomeBinding(@NonNull ConstraintLayout rootView,
                                @NonNull TextView adNotificationView,
                                @NonNull Button bt0,
                                @NonNull Button bt00,
                                @NonNull Button bt1,
                                @NonNull Button bt2,
                                @NonNull Button bt3,
                                @NonNull Button bt4,
                                @NonNull Button bt5,
                                @NonNull Button bt6,
                                @NonNull Button bt7,
                                @NonNull Button bt8,
                                @NonNull Button bt9,
                                @NonNull Button btBracket,
                                @NonNull Button btC,
                                @NonNull Button btCamCharge,
                                @NonNull Button btCamNotiNo,
                                @NonNull Button btCamNotiOk,
                                @NonNull Button btClear,
                                @NonNull Button btDivide,
                                @NonNull Button btEqual,
                                @NonNull Button btFact,
                                @NonNull Button btHist0,
                                @NonNull Button btHist1,
                                @NonNull Button btHist2,
                                @NonNull Button btHist3,
                                @NonNull Button btHist4,
                                @NonNull Button btMinus,
                                @NonNull Button btMod,
                                @NonNull Button btMultiply,
                                @NonNull Button btPercent,
                                @NonNull Button btPi,
                                @NonNull Button btPlus,
                                @NonNull Button btPoint,
                                @NonNull Button btRoot,
                                @NonNull Button btSquare,
                                @NonNull CardView cvAdCam,
                                @NonNull EditText etMainWindow,
                                @NonNull EditText etMainWindowOver,
                                @NonNull FrameLayout flAdWindow,
                                @NonNull FrameLayout flPreview,
                                @NonNull ImageButton ibtBackspace,
                                @NonNull ImageButton ibtCam,
                                @NonNull ImageButton ibtCamClose,
                                @NonNull ImageButton ibtCamState,
                                @NonNull ImageButton ibtCopy,
                                @NonNull ImageButton ibtHist,
                                @NonNull ImageButton ibtHistI,
                                @NonNull ImageButton ibtMore,
                                @NonNull ImageButton ibtMoreI,
                                @NonNull ImageButton ibtNav,
                                @NonNull ImageButton ibtShare,
                                @NonNull ImageView ivBattery,
                                @NonNull LinearLayout llAdCam,
                                @NonNull LinearLayout llAdWindow,
                                @NonNull LinearLayout llBaseInput,
                                @NonNull LinearLayout llCamInput,
                                @NonNull LinearLayout llCamInputMain,
                                @NonNull LinearLayout llCamInputUpSpace,
                                @NonNull LinearLayout llCamNoti,
                                @NonNull LinearLayout llDisplay,
                                @NonNull LinearLayout llEditResult,
                                @NonNull LinearLayout llHist,
                                @NonNull LinearLayout llMainWindowOver,
                                @NonNull LinearLayout llMenuBtns,
                                @NonNull LinearLayout llSpaceBottomMainwin,
                                @NonNull LinearLayout llSpaceRightMainwin,
                                @NonNull LinearLayout llSpaceTopMainwin,
                                @NonNull TemplateView myTemplate,
                                @NonNull TemplateView myTemplateCam,
                                @NonNull PreviewView pvPreview,
                                @NonNull RelativeLayout rlOverlay,
                                @NonNull TextView tvCamCredit,
                                @NonNull TextView tvCamNoti,
                                @NonNull TextView tvHistC,
                                @NonNull TextView tvHistSpace,
                                @NonNull TextView tvSpace,
                                @NonNull TextView tvSubWindow) {
        // Each parameter is stored in the field of the same name with no checks here, because bind
        // has already rejected any null before calling.
        this.rootView = rootView;
        this.adNotificationView = adNotificationView;
        this.bt0 = bt0;
        this.bt00 = bt00;
        this.bt1 = bt1;
        this.bt2 = bt2;
        this.bt3 = bt3;
        this.bt4 = bt4;
        this.bt5 = bt5;
        this.bt6 = bt6;
        this.bt7 = bt7;
        this.bt8 = bt8;
        this.bt9 = bt9;
        this.btBracket = btBracket;
        this.btC = btC;
        this.btCamCharge = btCamCharge;
        this.btCamNotiNo = btCamNotiNo;
        this.btCamNotiOk = btCamNotiOk;
        this.btClear = btClear;
        this.btDivide = btDivide;
        this.btEqual = btEqual;
        this.btFact = btFact;
        this.btHist0 = btHist0;
        this.btHist1 = btHist1;
        this.btHist2 = btHist2;
        this.btHist3 = btHist3;
        this.btHist4 = btHist4;
        this.btMinus = btMinus;
        this.btMod = btMod;
        this.btMultiply = btMultiply;
        this.btPercent = btPercent;
        this.btPi = btPi;
        this.btPlus = btPlus;
        this.btPoint = btPoint;
        this.btRoot = btRoot;
        this.btSquare = btSquare;
        this.cvAdCam = cvAdCam;
        this.etMainWindow = etMainWindow;
        this.etMainWindowOver = etMainWindowOver;
        this.flAdWindow = flAdWindow;
        this.flPreview = flPreview;
        this.ibtBackspace = ibtBackspace;
        this.ibtCam = ibtCam;
        this.ibtCamClose = ibtCamClose;
        this.ibtCamState = ibtCamState;
        this.ibtCopy = ibtCopy;
        this.ibtHist = ibtHist;
        this.ibtHistI = ibtHistI;
        this.ibtMore = ibtMore;
        this.ibtMoreI = ibtMoreI;
        this.ibtNav = ibtNav;
        this.ibtShare = ibtShare;
        this.ivBattery = ivBattery;
        this.llAdCam = llAdCam;
        this.llAdWindow = llAdWindow;
        this.llBaseInput = llBaseInput;
        this.llCamInput = llCamInput;
        this.llCamInputMain = llCamInputMain;
        this.llCamInputUpSpace = llCamInputUpSpace;
        this.llCamNoti = llCamNoti;
        this.llDisplay = llDisplay;
        this.llEditResult = llEditResult;
        this.llHist = llHist;
        this.llMainWindowOver = llMainWindowOver;
        this.llMenuBtns = llMenuBtns;
        this.llSpaceBottomMainwin = llSpaceBottomMainwin;
        this.llSpaceRightMainwin = llSpaceRightMainwin;
        this.llSpaceTopMainwin = llSpaceTopMainwin;
        this.myTemplate = myTemplate;
        this.myTemplateCam = myTemplateCam;
        this.pvPreview = pvPreview;
        this.rlOverlay = rlOverlay;
        this.tvCamCredit = tvCamCredit;
        this.tvCamNoti = tvCamNoti;
        this.tvHistC = tvHistC;
        this.tvHistSpace = tvHistSpace;
        this.tvSpace = tvSpace;
        // Last of the 77 view assignments. After it every final field is set, which Java requires
        // before the constructor returns.
        this.tvSubWindow = tvSubWindow;
    }

    /**
     * Implements ViewBinding.getRoot with a covariant return type, so callers receive a
     * ConstraintLayout without casting.
     */
    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        // Returns the same instance on every call and creates no view.
        return rootView;
    }

    /**
     * Convenience form that inflates with no parent and no attachment. The returned root has no
     * parent, so the caller must add getRoot() to a container before it can be shown.
     */
    @NonNull
    public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent, LayoutInflater cannot build LayoutParams for the layout's root
        // element, so its size attributes take effect only once the view is added to a parent.
        return inflate(inflater, null, false);
    }

    /**
     * Inflates fragment_home, optionally attaches it to parent, then binds it. Passing
     * attachToParent as true requires a non-null parent.
     */
    @NonNull
    public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false here, even when attachToParent is true. Otherwise the
        // inflater would return parent instead of the layout root, and bind needs the layout root
        // itself. A non-null parent still supplies LayoutParams for the root.
        View root = inflater.inflate(R.layout.fragment_home, parent, false);
        // If attachToParent is true and parent is null, the next line throws NullPointerException.
        // The view is added before bind runs, so if bind then throws, the view stays attached to
        // parent.
        if (attachToParent) {
            parent.addView(root);
        }
        // Binding runs after attachment, but the lookups search only beneath root, so other
        // children of parent cannot satisfy or disturb them.
        return bind(root);
    }

    /**
     * Builds a binding for a root inflated elsewhere. rootView must be a ConstraintLayout, because
     * it is cast at the end, and must contain every id checked below. Otherwise the call ends with
     * a ClassCastException or with the NullPointerException thrown at the bottom.
     */
    @NonNull
    public static FragmentHomeBinding bind(@NonNull View rootView) {
        // Looks up every required child view; the first missing one ends the lookup with an exception.
        int id;
        // A labeled block used as a forward jump. Each break missingId skips the rest of the
        // block, including the return, and lands just after it with id still holding the id that
        // was not found.
        missingId:
        {
            // id is set before each lookup, never after, so at any break it names exactly the view
            // that failed. Moving the assignment below the lookup would report the previously
            // checked id instead.
            id = R.id.ad_notification_view;
            // findChildViewById searches the descendants of rootView and returns null when none
            // has this id. Its generic result is cast to the variable's type, so an element with
            // this id but an incompatible class fails here with ClassCastException rather than
            // taking the missing-id path.
            TextView adNotificationView = ViewBindings.findChildViewById(rootView, id);
            if (adNotificationView == null) {
                break missingId;
            }

            // The remaining ids follow the same three steps: set id, look up, break on null.
            // Adding a view needs one such step, one field, one constructor parameter and one
            // argument in the final call, all in matching positions.
            id = R.id.bt_0;
            Button bt0 = ViewBindings.findChildViewById(rootView, id);
            if (bt0 == null) {
                break missingId;
            }

            // R.id.bt_00 is checked after R.id.bt_0 and before R.id.bt_1, following the
            // alphabetical order of the ids.
            id = R.id.bt_00;
            Button bt00 = ViewBindings.findChildViewById(rootView, id);
            if (bt00 == null) {
                break missingId;
            }

            id = R.id.bt_1;
            Button bt1 = ViewBindings.findChildViewById(rootView, id);
            if (bt1 == null) {
                break missingId;
            }

            id = R.id.bt_2;
            Button bt2 = ViewBindings.findChildViewById(rootView, id);
            if (bt2 == null) {
                break missingId;
            }

            id = R.id.bt_3;
            Button bt3 = ViewBindings.findChildViewById(rootView, id);
            if (bt3 == null) {
                break missingId;
            }

            id = R.id.bt_4;
            Button bt4 = ViewBindings.findChildViewById(rootView, id);
            if (bt4 == null) {
                break missingId;
            }

            id = R.id.bt_5;
            Button bt5 = ViewBindings.findChildViewById(rootView, id);
            if (bt5 == null) {
                break missingId;
            }

            id = R.id.bt_6;
            Button bt6 = ViewBindings.findChildViewById(rootView, id);
            if (bt6 == null) {
                break missingId;
            }

            id = R.id.bt_7;
            Button bt7 = ViewBindings.findChildViewById(rootView, id);
            if (bt7 == null) {
                break missingId;
            }

            id = R.id.bt_8;
            Button bt8 = ViewBindings.findChildViewById(rootView, id);
            if (bt8 == null) {
                break missingId;
            }

            id = R.id.bt_9;
            Button bt9 = ViewBindings.findChildViewById(rootView, id);
            if (bt9 == null) {
                break missingId;
            }

            id = R.id.bt_bracket;
            Button btBracket = ViewBindings.findChildViewById(rootView, id);
            if (btBracket == null) {
                break missingId;
            }

            id = R.id.bt_c;
            Button btC = ViewBindings.findChildViewById(rootView, id);
            if (btC == null) {
                break missingId;
            }

            id = R.id.bt_cam_charge;
            Button btCamCharge = ViewBindings.findChildViewById(rootView, id);
            if (btCamCharge == null) {
                break missingId;
            }

            id = R.id.bt_cam_noti_no;
            Button btCamNotiNo = ViewBindings.findChildViewById(rootView, id);
            if (btCamNotiNo == null) {
                break missingId;
            }

            id = R.id.bt_cam_noti_ok;
            Button btCamNotiOk = ViewBindings.findChildViewById(rootView, id);
            if (btCamNotiOk == null) {
                break missingId;
            }

            id = R.id.bt_clear;
            Button btClear = ViewBindings.findChildViewById(rootView, id);
            if (btClear == null) {
                break missingId;
            }

            id = R.id.bt_divide;
            Button btDivide = ViewBindings.findChildViewById(rootView, id);
            if (btDivide == null) {
                break missingId;
            }

            id = R.id.bt_equal;
            Button btEqual = ViewBindings.findChildViewById(rootView, id);
            if (btEqual == null) {
                break missingId;
            }

            id = R.id.bt_fact;
            Button btFact = ViewBindings.findChildViewById(rootView, id);
            if (btFact == null) {
                break missingId;
            }

            // All five ids R.id.bt_hist0 to R.id.bt_hist4 are required. A layout holding only
            // bt_hist0 to bt_hist2 fails at bt_hist3, and the message names that id.
            id = R.id.bt_hist0;
            Button btHist0 = ViewBindings.findChildViewById(rootView, id);
            if (btHist0 == null) {
                break missingId;
            }

            id = R.id.bt_hist1;
            Button btHist1 = ViewBindings.findChildViewById(rootView, id);
            if (btHist1 == null) {
                break missingId;
            }

            id = R.id.bt_hist2;
            Button btHist2 = ViewBindings.findChildViewById(rootView, id);
            if (btHist2 == null) {
                break missingId;
            }

            id = R.id.bt_hist3;
            Button btHist3 = ViewBindings.findChildViewById(rootView, id);
            if (btHist3 == null) {
                break missingId;
            }

            id = R.id.bt_hist4;
            Button btHist4 = ViewBindings.findChildViewById(rootView, id);
            if (btHist4 == null) {
                break missingId;
            }

            id = R.id.bt_minus;
            Button btMinus = ViewBindings.findChildViewById(rootView, id);
            if (btMinus == null) {
                break missingId;
            }

            id = R.id.bt_mod;
            Button btMod = ViewBindings.findChildViewById(rootView, id);
            if (btMod == null) {
                break missingId;
            }

            id = R.id.bt_multiply;
            Button btMultiply = ViewBindings.findChildViewById(rootView, id);
            if (btMultiply == null) {
                break missingId;
            }

            id = R.id.bt_percent;
            Button btPercent = ViewBindings.findChildViewById(rootView, id);
            if (btPercent == null) {
                break missingId;
            }

            id = R.id.bt_pi;
            Button btPi = ViewBindings.findChildViewById(rootView, id);
            if (btPi == null) {
                break missingId;
            }

            id = R.id.bt_plus;
            Button btPlus = ViewBindings.findChildViewById(rootView, id);
            if (btPlus == null) {
                break missingId;
            }

            id = R.id.bt_point;
            Button btPoint = ViewBindings.findChildViewById(rootView, id);
            if (btPoint == null) {
                break missingId;
            }

            id = R.id.bt_root;
            Button btRoot = ViewBindings.findChildViewById(rootView, id);
            if (btRoot == null) {
                break missingId;
            }

            id = R.id.bt_square;
            Button btSquare = ViewBindings.findChildViewById(rootView, id);
            if (btSquare == null) {
                break missingId;
            }

            // From here on the lookups move from Buttons to other widget types. Each local's
            // declared type must match the layout element's class or be one of its superclasses.
            id = R.id.cv_ad_cam;
            CardView cvAdCam = ViewBindings.findChildViewById(rootView, id);
            if (cvAdCam == null) {
                break missingId;
            }

            id = R.id.et_main_window;
            EditText etMainWindow = ViewBindings.findChildViewById(rootView, id);
            if (etMainWindow == null) {
                break missingId;
            }

            id = R.id.et_main_window_over;
            EditText etMainWindowOver = ViewBindings.findChildViewById(rootView, id);
            if (etMainWindowOver == null) {
                break missingId;
            }

            id = R.id.fl_ad_window;
            FrameLayout flAdWindow = ViewBindings.findChildViewById(rootView, id);
            if (flAdWindow == null) {
                break missingId;
            }

            // fl_preview and pv_preview are separate lookups, so the layout needs both ids.
            // Nesting one view inside the other does not satisfy either lookup.
            id = R.id.fl_preview;
            FrameLayout flPreview = ViewBindings.findChildViewById(rootView, id);
            if (flPreview == null) {
                break missingId;
            }

            id = R.id.ibt_backspace;
            ImageButton ibtBackspace = ViewBindings.findChildViewById(rootView, id);
            if (ibtBackspace == null) {
                break missingId;
            }

            id = R.id.ibt_cam;
            ImageButton ibtCam = ViewBindings.findChildViewById(rootView, id);
            if (ibtCam == null) {
                break missingId;
            }

            id = R.id.ibt_cam_close;
            ImageButton ibtCamClose = ViewBindings.findChildViewById(rootView, id);
            if (ibtCamClose == null) {
                break missingId;
            }

            id = R.id.ibt_cam_state;
            ImageButton ibtCamState = ViewBindings.findChildViewById(rootView, id);
            if (ibtCamState == null) {
                break missingId;
            }

            id = R.id.ibt_copy;
            ImageButton ibtCopy = ViewBindings.findChildViewById(rootView, id);
            if (ibtCopy == null) {
                break missingId;
            }

            id = R.id.ibt_hist;
            ImageButton ibtHist = ViewBindings.findChildViewById(rootView, id);
            if (ibtHist == null) {
                break missingId;
            }

            id = R.id.ibt_hist_i;
            ImageButton ibtHistI = ViewBindings.findChildViewById(rootView, id);
            if (ibtHistI == null) {
                break missingId;
            }

            id = R.id.ibt_more;
            ImageButton ibtMore = ViewBindings.findChildViewById(rootView, id);
            if (ibtMore == null) {
                break missingId;
            }

            id = R.id.ibt_more_i;
            ImageButton ibtMoreI = ViewBindings.findChildViewById(rootView, id);
            if (ibtMoreI == null) {
                break missingId;
            }

            id = R.id.ibt_nav;
            ImageButton ibtNav = ViewBindings.findChildViewById(rootView, id);
            if (ibtNav == null) {
                break missingId;
            }

            id = R.id.ibt_share;
            ImageButton ibtShare = ViewBindings.findChildViewById(rootView, id);
            if (ibtShare == null) {
                break missingId;
            }

            id = R.id.iv_battery;
            // Declared as ImageView, so an ImageButton carrying this id would also pass, since
            // ImageButton extends ImageView.
            ImageView ivBattery = ViewBindings.findChildViewById(rootView, id);
            if (ivBattery == null) {
                break missingId;
            }

            id = R.id.ll_ad_cam;
            LinearLayout llAdCam = ViewBindings.findChildViewById(rootView, id);
            if (llAdCam == null) {
                break missingId;
            }

            id = R.id.ll_ad_window;
            LinearLayout llAdWindow = ViewBindings.findChildViewById(rootView, id);
            if (llAdWindow == null) {
                break missingId;
            }

            id = R.id.ll_base_input;
            LinearLayout llBaseInput = ViewBindings.findChildViewById(rootView, id);
            if (llBaseInput == null) {
                break missingId;
            }

            id = R.id.ll_cam_input;
            LinearLayout llCamInput = ViewBindings.findChildViewById(rootView, id);
            if (llCamInput == null) {
                break missingId;
            }

            id = R.id.ll_cam_input_main;
            LinearLayout llCamInputMain = ViewBindings.findChildViewById(rootView, id);
            if (llCamInputMain == null) {
                break missingId;
            }

            id = R.id.ll_cam_input_up_space;
            LinearLayout llCamInputUpSpace = ViewBindings.findChildViewById(rootView, id);
            if (llCamInputUpSpace == null) {
                break missingId;
            }

            id = R.id.ll_cam_noti;
            LinearLayout llCamNoti = ViewBindings.findChildViewById(rootView, id);
            if (llCamNoti == null) {
                break missingId;
            }

            id = R.id.ll_display;
            LinearLayout llDisplay = ViewBindings.findChildViewById(rootView, id);
            if (llDisplay == null) {
                break missingId;
            }

            id = R.id.ll_edit_result;
            LinearLayout llEditResult = ViewBindings.findChildViewById(rootView, id);
            if (llEditResult == null) {
                break missingId;
            }

            id = R.id.ll_hist;
            LinearLayout llHist = ViewBindings.findChildViewById(rootView, id);
            if (llHist == null) {
                break missingId;
            }

            id = R.id.ll_main_window_over;
            LinearLayout llMainWindowOver = ViewBindings.findChildViewById(rootView, id);
            if (llMainWindowOver == null) {
                break missingId;
            }

            id = R.id.ll_menu_btns;
            LinearLayout llMenuBtns = ViewBindings.findChildViewById(rootView, id);
            if (llMenuBtns == null) {
                break missingId;
            }

            id = R.id.ll_space_bottom_mainwin;
            LinearLayout llSpaceBottomMainwin = ViewBindings.findChildViewById(rootView, id);
            if (llSpaceBottomMainwin == null) {
                break missingId;
            }

            id = R.id.ll_space_right_mainwin;
            LinearLayout llSpaceRightMainwin = ViewBindings.findChildViewById(rootView, id);
            if (llSpaceRightMainwin == null) {
                break missingId;
            }

            id = R.id.ll_space_top_mainwin;
            LinearLayout llSpaceTopMainwin = ViewBindings.findChildViewById(rootView, id);
            if (llSpaceTopMainwin == null) {
                break missingId;
            }

            id = R.id.my_template;
            // The element with this id must be a TemplateView from the nativetemplates package, or
            // a subclass of it, for the assignment to succeed.
            TemplateView myTemplate = ViewBindings.findChildViewById(rootView, id);
            if (myTemplate == null) {
                break missingId;
            }

            id = R.id.my_template_cam;
            TemplateView myTemplateCam = ViewBindings.findChildViewById(rootView, id);
            if (myTemplateCam == null) {
                break missingId;
            }

            id = R.id.pv_preview;
            PreviewView pvPreview = ViewBindings.findChildViewById(rootView, id);
            if (pvPreview == null) {
                break missingId;
            }

            id = R.id.rl_overlay;
            RelativeLayout rlOverlay = ViewBindings.findChildViewById(rootView, id);
            if (rlOverlay == null) {
                break missingId;
            }

            id = R.id.tv_cam_credit;
            TextView tvCamCredit = ViewBindings.findChildViewById(rootView, id);
            if (tvCamCredit == null) {
                break missingId;
            }

            id = R.id.tv_cam_noti;
            TextView tvCamNoti = ViewBindings.findChildViewById(rootView, id);
            if (tvCamNoti == null) {
                break missingId;
            }

            id = R.id.tv_histC;
            // tv_histC is looked up before tv_hist_space, matching the field order.
            TextView tvHistC = ViewBindings.findChildViewById(rootView, id);
            if (tvHistC == null) {
                break missingId;
            }

            id = R.id.tv_hist_space;
            TextView tvHistSpace = ViewBindings.findChildViewById(rootView, id);
            if (tvHistSpace == null) {
                break missingId;
            }

            id = R.id.tv_space;
            TextView tvSpace = ViewBindings.findChildViewById(rootView, id);
            if (tvSpace == null) {
                break missingId;
            }

            // Last of the 77 lookups. Control reaches the return below only after every one of
            // them has returned non-null.
            id = R.id.tv_sub_window;
            TextView tvSubWindow = ViewBindings.findChildViewById(rootView, id);
            if (tvSubWindow == null) {
                break missingId;
            }

            // rootView is cast only after all lookups succeed, so a root of another type that also
            // lacks an id reports the missing id rather than a ClassCastException. The arguments
            // are positional and many share a type, so their order must mirror the constructor's
            // parameter list exactly.
            return new FragmentHomeBinding((ConstraintLayout) rootView, adNotificationView, bt0, bt00,
                    bt1, bt2, bt3, bt4, bt5, bt6, bt7, bt8, bt9, btBracket, btC, btCamCharge,
                    btCamNotiNo, btCamNotiOk, btClear, btDivide, btEqual, btFact, btHist0, btHist1,
                    btHist2, btHist3, btHist4, btMinus, btMod, btMultiply, btPercent, btPi, btPlus,
                    btPoint, btRoot, btSquare, cvAdCam, etMainWindow, etMainWindowOver, flAdWindow,
                    flPreview, ibtBackspace, ibtCam, ibtCamClose, ibtCamState, ibtCopy, ibtHist,
                    ibtHistI, ibtMore, ibtMoreI, ibtNav, ibtShare, ivBattery, llAdCam, llAdWindow,
                    llBaseInput, llCamInput, llCamInputMain, llCamInputUpSpace, llCamNoti, llDisplay,
                    llEditResult, llHist, llMainWindowOver, llMenuBtns, llSpaceBottomMainwin,
                    llSpaceRightMainwin, llSpaceTopMainwin, myTemplate, myTemplateCam, pvPreview,
                    rlOverlay, tvCamCredit, tvCamNoti, tvHistC, tvHistSpace, tvSpace, tvSubWindow);
        }
        // Reached only through a break. getResourceName returns the full name in
        // package:type/entry form, so a missing R.id.bt_point gives a message ending in
        // :id/bt_point.
        String missingId = rootView.getResources().getResourceName(id);
        // The failure is an unchecked NullPointerException, so bind and both inflate methods
        // declare no exceptions, and a caller that wants to recover must catch it explicitly.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
