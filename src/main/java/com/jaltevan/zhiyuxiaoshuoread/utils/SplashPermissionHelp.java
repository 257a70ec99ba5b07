/*
 * Walks an array of runtime permissions one at a time, explaining a first denial once before
 * moving on. applyPermissions finds the first model not yet requested, or requested but not yet
 * explained, flags it, and posts it to a LiveData whose lifecycle-bound observer calls
 * requestPermissions. The activity forwards onRequestPermissionsResult and onActivityResult here;
 * each result flags the model and calls applyPermissions again. The chain therefore advances until
 * every model has both flags set and onAfterApplyAllPermission fires. setPermissionModels must run
 * before any other method that reads the models.
 */
package com.jaltevan.zhiyuxiaoshuoread.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

public class SplashPermissionHelp {
    /**
     * postValue hands the model to the main thread, and the observer receives it only while the
     * activity is started, so a request posted from onCreate is issued once the activity starts.
     */
    private MutableLiveData<PermissionModel> permissionRequest = new MutableLiveData<>();

    private FragmentActivity mActivity;

    private PermissionModel[] mPermissionModels;

    private OnApplyPermissionListener mOnApplyPermissionListener;

    public static final int REQUEST_OPEN_APPLICATION_SETTINGS_CODE = 291;

    public SplashPermissionHelp(FragmentActivity activity) {
        this.mActivity = activity;

        permissionRequest.observe(activity, new Observer<PermissionModel>() {
            @Override
            public void onChanged(PermissionModel permissionModel) {
                if (permissionModel != null) {
                    ActivityCompat.requestPermissions(mActivity, new String[]{permissionModel.permission}, permissionModel.requestCode);
                }
            }
        });
    }

    public void setOnApplyPermissionListener(OnApplyPermissionListener onApplyPermissionListener) {
        this.mOnApplyPermissionListener = onApplyPermissionListener;
    }

    public void setPermissionModels(PermissionModel[] permissionModels) {
        this.mPermissionModels = permissionModels;

        for (int i = 0; i < permissionModels.length; i++) {
            permissionModels[i].index = i;
        }
    }

    public void applyPermissions(){
        try {
            // Returns after posting one model, so only one system request is pending at a time.
            // Example with two models: the first call posts A; after A is granted it is flagged as
            // explained and the next call posts B; once B is answered too, the loop passes both
            // and the final callback runs.
            for (PermissionModel permissionModel : mPermissionModels) {
                //是否请求过
                if (!permissionModel.request) {
                    permissionModel.request = true;//代表要开始申请权限
                    permissionRequest.postValue(permissionModel);
                    return;
                } else {
                    //是否解释过申请这个权限的原因
                    if (!permissionModel.showDialog) {
                        permissionModel.showDialog = true;
                        // Second pass for a model: it is flagged as explained and requested again,
                        // which is the re-request that a rationale dialog leads to.
                        permissionRequest.postValue(permissionModel);
                        return;
                    }
                }
            }

            if (this.mOnApplyPermissionListener != null) {
                this.mOnApplyPermissionListener.onAfterApplyAllPermission();
            }
        }catch (Throwable throwable){
            throwable.printStackTrace();

            if (this.mOnApplyPermissionListener != null) {
                this.mOnApplyPermissionListener.onApplyFailure();
            }
        }
    }

    /**
     * Returns false only for a model that is not yet explained and whose permission is still
     * denied; models already flagged as explained are not checked.
     */
    public boolean isAllRequestedPermissionGranted(){
        for(PermissionModel permissionModel : mPermissionModels){
            if(!permissionModel.showDialog){
                if(ContextCompat.checkSelfPermission(mActivity, permissionModel.permission) != PackageManager.PERMISSION_GRANTED){
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returning from the settings screen resumes the walk; models flagged during the dialog are
     * skipped, so the walk ends in onAfterApplyAllPermission unless another model is still
     * pending.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        if (requestCode == REQUEST_OPEN_APPLICATION_SETTINGS_CODE) {
            applyPermissions();
        }
    }

    public void onRequestPermissionsResult(final int requestCode, final String[] permission, final int[] grantResult) {
        // An empty result array returns without calling applyPermissions, so the chain does not
        // advance on such a result.
        if (grantResult == null || grantResult.length == 0) {
            return;
        }

        // A permission that matches no model ends the whole walk through onAfterApplyAllPermission
        // rather than through applyPermissions.
        final PermissionModel permissionModel = findPermissionModel(permission[0]);
        if (permissionModel == null) {
            if (this.mOnApplyPermissionListener != null) {
                this.mOnApplyPermissionListener.onAfterApplyAllPermission();
            }
            return;
        }

        if (grantResult[0] != PackageManager.PERMISSION_GRANTED) {
            //未授权
            //拒绝申请弹窗
            if (!permissionModel.showDialog) {
                // On a model's first denial, its explanation is shown with no cancel option and
                // the method stops here, leaving the next step to the buttons. On a later denial
                // showDialog is already true, so control falls through to applyPermissions, which
                // moves to the next model.
                new AlertDialog.Builder(mActivity)
                        .setTitle("权限申请")
                        .setMessage(permissionModel.explain)
                        .setPositiveButton(permissionModel.positiveButtonText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permissionModel.permission)) {
                                    //这个方法调用的结果  ：
                                    //true  ： 用户点击过拒绝权限但是没有勾选“不再询问”，只有这种情况下才会返回true  才需要手动申请权限
                                    applyPermissions();
                                } else {
                                    //用户之前拒绝权限并勾选了“不再询问” 跳转到应用权限设置界面让用户打开权限 ，其他方法该权限无效
                                    openApplicationSettings(REQUEST_OPEN_APPLICATION_SETTINGS_CODE);
                                    // Set after settings is opened; the walk resumes from
                                    // onActivityResult and then skips this model.
                                    permissionModel.showDialog = true;
                                }
                            }
                        })
                        .setNegativeButton(permissionModel.negativeButtonText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Declining skips this model for good and continues with the next
                                // one.
                                permissionModel.showDialog = true;
                                applyPermissions();
                            }
                        })
                        .setCancelable(false)
                        .show();
                return;

            }
        } else {
            if (this.mOnApplyPermissionListener != null) {
                this.mOnApplyPermissionListener.onApplyOnPermission(requestCode);
            }
            // A grant also counts as explained, so the walk never asks for this permission again.
            permissionModel.showDialog = true;
        }

        applyPermissions();
    }

    private PermissionModel findPermissionModel(String permission) {
        for (PermissionModel permissionModel : mPermissionModels) {
            if (permissionModel != null && permissionModel.permission != null) {
                if (permissionModel.permission.equals(permission)) {
                    return permissionModel;
                }
            }
        }
        return null;
    }

    /**
     * Opens the app's system details page with the given request code; any failure to start it is
     * swallowed and reported as false.
     */
    private boolean openApplicationSettings(int requestCode) {
        try {
            Intent intent = new Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + mActivity.getPackageName()));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            mActivity.startActivityForResult(intent, requestCode);
            return true;

        } catch (Throwable ignored) {

        }
        return false;
    }

    public interface OnApplyPermissionListener {
        //申请完所有权限
        void onAfterApplyAllPermission();

        //使用了原生申请权限后且被允许了
        void onApplyOnPermission(int requestCode);

        //申请权限发生错误
        void onApplyFailure();
    }

    /**
     * Describes one permission step: its system name, the dialog text and button labels, its
     * request code, and the two flags, request and showDialog, that applyPermissions advances.
     */
    public static class PermissionModel {

        public String name;

        public String permission;

        public String explain;

        public String negativeButtonText;

        public String positiveButtonText;

        public int requestCode;

        public int index;

        //该权限 是否请求过了
        public boolean request;

        //是否解释过申请这个权限的原因
        public boolean showDialog;

        public PermissionModel(String name, String permission, String explain, String negativeButtonText, String positiveButtonText, int requestCode){
            this.name = name;
            this.permission = permission;
            this.explain = explain;
            this.negativeButtonText = negativeButtonText;
            this.positiveButtonText = positiveButtonText;
            this.requestCode = requestCode;
        }
    }
}
