/*
 * Turns a pipe-separated action string into an Android navigation: viewing a URL, starting an
 * activity, sending a broadcast, or broadcasting a dialog request. forward splits off the type at
 * the first '|' and dispatches the rest to openURL, openApp or openDialog, which return
 * RESULT_SUCCESS or RESULT_FAIL. openApp and openDialog split their part on every '|'. Optional
 * extras arrive as a JSON object in the last field, read only when the field count equals a
 * per-variant length, and nested "bundle" entries recurse through createBundleParamsByJSON. When
 * forward fails and both log fields are given, it sends a report of type 999001 through
 * FCDataReport.
 */
package com.fc.util.tool;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.webkit.URLUtil;

import com.fc.util.Constants;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FCActionTool {

    private static final String TAG = FCActionTool.class.getSimpleName();

    /**
     * The pipe is escaped because String.split takes a regex; a bare "|" matches the empty string
     * and would split between every character.
     */
    private static final String SPLIT_REG = "\\|";

    /**
     * Report type sent for every failed forward that carries both log fields.
     */
    private static final String REPORT_TYPE_ERROR = "999001";

    // forward的返回值
    private static final int RESULT_FAIL = 0;
    private static final int RESULT_SUCCESS = 1;

    // 打开网页
    private static final String TYPE_OPEN_URL = "open_url";
    // 打开APP
    private static final String TYPE_OPEN_APP = "open_app";
    // 打开Dialog
    private static final String TYPE_OPEN_DIALOG = "open_dialog";
    // 打开视频
    private static final String TYPE_OPEN_MOVIE = "open_movie";

    // 通过包名打开Launcher Activity
    private static final String APP_BY_PKG = "by_pkg";
    // 通过包名和Activity信息打开Activity
    private static final String APP_BY_PKG_ACTIVITY = "by_pkg_activity";
    // 通过Action打开Activity
    private static final String APP_BY_ACTION = "by_action";
    // 通过Action及uri打开Activity
    private static final String APP_BY_URI = "by_uri";
    // 通过Action及uri和指定包名打开Activity
    private static final String APP_BY_URI_EXT = "by_uri_ext";
    // 传递广播
    private static final String APP_BROADCAST = "broadcast";
    // 弹出Dialog
    private static final String DIALOG_DEFAULT = "by_default";

    /**
     * Type tags for JSON extras, where each key maps to a two-element array of tag and value text,
     * for example "count": ["int", "3"].
     */
    private static final String PARAM_INT = "int";
    private static final String PARAM_STR = "str";
    private static final String PARAM_BOOL = "bool";
    private static final String PARAM_CHAR = "char";
    private static final String PARAM_BYTE = "byte";
    private static final String PARAM_FLOAT = "float";
    private static final String PARAM_SHORT = "short";
    private static final String PARAM_LONG = "long";
    private static final String PARAM_DOUB = "doub";
    private static final String PARAM_BUNDLE = "bundle";

    /**
     * 
     * @param context 上下文
     * @param action 事件
     * @param logCode 点击的埋点标识
     * @param logExtend 点击的埋点的某一项标识
     * 
     * @return 1:成功 0:失败
     */
    public static int forward(Context context, String action, String logCode, String logExtend) {

        // Returns before the try block, so these cases send no failure report.
        if (context == null || TextUtils.isEmpty(action)) {
            return RESULT_FAIL;
        }

        int result= RESULT_FAIL;
        try {

            // A limit of 2 keeps later pipes inside partAction; for example,
            // "open_app|by_pkg|com.example" gives type "open_app" and partAction
            // "by_pkg|com.example".
            String[] strs = action.split(SPLIT_REG, 2);
            // Without a '|', with an empty remainder, or with an unmatched type, result stays
            // RESULT_FAIL and the report below still runs.
            if ((strs.length == 2) && !TextUtils.isEmpty(strs[1])) {
                String type = strs[0];
                String partAction = strs[1];

                if (TYPE_OPEN_URL.equals(type)) {
                    result = openURL(context, partAction);

                } else if (TYPE_OPEN_APP.equals(type)) {
                    result = openApp(context, partAction);

                } else if (TYPE_OPEN_DIALOG.equals(type)) {
                    result = openDialog(context, partAction);

                }
            }

        } catch (Exception e) {
            // JSON errors and number-parsing errors from the extras end up here, and result keeps
            // RESULT_FAIL.
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }

        // 跳转失败
        if ((result == RESULT_FAIL) && !TextUtils.isEmpty(logCode) && !TextUtils.isEmpty(logExtend)) {

            Log.i(TAG, "forward fail -> logCode=" + logCode + " logExtend=" + logExtend + " pkg=" + context.getPackageName());

            // For example, logCode "c1", logExtend "e2" and package "com.example" give
            // "c1|e2|com.example".
            String logStr = logCode + "|" + logExtend + "|" + context.getPackageName();
            FCDataReport.ReportData reportData = new FCDataReport.ReportData(REPORT_TYPE_ERROR,
                                                   DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString(),
                                                   logStr, 0, null, null);
            FCDataReport.from(context).report(reportData);

        }

        return result;
    }

    private static int openURL(Context context, String partAction) {
        int result = RESULT_FAIL;

        // 检查格式是否正确
        if (URLUtil.isValidUrl(partAction)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(partAction));

            if (startActivity(context, intent, true)) {
                result = RESULT_SUCCESS;
            }
        }
        return result;
    }

    private static int openApp(Context context, String partAction) throws JSONException {
        int result = RESULT_FAIL;

        // Split without a limit drops trailing empty fields, so "by_uri|act|" has length 2 and
        // fails the by_uri length check.
        String[] params = partAction.split(SPLIT_REG);

        int length = params.length;
        // Every variant needs a mode field and at least one argument.
        if (length >= 2) {

            String byStr = params[0];

            if (APP_BY_PKG.equals(byStr)) {
                // Fields are mode|package[|json]. This returns null when the package has no
                // launcher activity, which gives a failure.
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(params[1]);

                if ((intent != null) && loadIntentDataByParamLength(intent, params, 3)
                        && startActivity(context, intent, true)) {
                    result = RESULT_SUCCESS;
                }

            } else if (APP_BY_PKG_ACTIVITY.equals(byStr) && (length >= 3)) {
                // Fields are mode|package|class[|json].
                Intent intent = new Intent();
                intent.setClassName(params[1], params[2]);

                if (loadIntentDataByParamLength(intent, params, 4) && startActivity(context, intent, true)) {
                    result = RESULT_SUCCESS;
                }

            } else if (APP_BY_ACTION.equals(byStr)) {
                // Fields are mode|action[|json].
                Intent intent = new Intent(params[1]);

                if (loadIntentDataByParamLength(intent, params, 3) && startActivity(context, intent, true)) {
                    result = RESULT_SUCCESS;
                }

            } else if (APP_BY_URI.equals(byStr) && (length >= 3)) {
                // Fields are mode|action|uri[|mimeType[|json]]. To pass JSON without a MIME type,
                // leave the fourth field empty, as in "by_uri|act|uri||{...}".
                Intent intent = new Intent(params[1]);

                boolean hasUri = false;
                String uriStr = params[2];
                if (!TextUtils.isEmpty(uriStr)) {
                    hasUri = true;
                    intent.setData(Uri.parse(uriStr));
                }

                if (length >= 4) {
                    String intentTypeStr = params[3];
                    if (!TextUtils.isEmpty(intentTypeStr) && hasUri) {
                        // setDataAndType is needed because setData and setType each clear the
                        // other. A MIME type without a URI is ignored.
                        intent.setDataAndType(Uri.parse(uriStr), intentTypeStr);
                    }
                }

                if (loadIntentDataByParamLength(intent, params, 5) && startActivity(context, intent, true)) {
                    result = RESULT_SUCCESS;
                }

            } else if (APP_BY_URI_EXT.equals(byStr) && (length >= 5)) {
                // Fields are mode|package|class|action|uri[|mimeType[|json]]. The action comes
                // from the fourth field, not the second.
                Intent intent = new Intent(params[3]);

                String uriStr = params[4];
                // The explicit component is set only when both package and class are non-empty.
                // Otherwise the intent resolves by action and data alone.
                if (!TextUtils.isEmpty(params[1]) && !TextUtils.isEmpty(params[2])) {
                    ComponentName componentName = new ComponentName(params[1], params[2]);
                    intent.setComponent(componentName);
                }

                boolean hasUri = false;
                if (!TextUtils.isEmpty(uriStr)) {
                    hasUri = true;
                    intent.setData(Uri.parse(uriStr));
                }

                if (length >= 6) {
                    String intentTypeStr = params[5];
                    if (!TextUtils.isEmpty(intentTypeStr) && hasUri) {
                        intent.setDataAndType(Uri.parse(uriStr), intentTypeStr);
                    }
                }

                if (loadIntentDataByParamLength(intent, params, 7) && startActivity(context, intent, true)) {
                    result = RESULT_SUCCESS;
                }

            } else if (APP_BROADCAST.equals(byStr)) {
                // Fields are mode|action[|json]. Success is set once sendBroadcast returns,
                // whether or not any receiver exists.
                Intent intent = new Intent(params[1]);

                if (loadIntentDataByParamLength(intent, params, 3)) {
                    context.sendBroadcast(intent);
                    result = RESULT_SUCCESS;
                }
            }
        }

        return result;
    }

    private static int openDialog(Context context, String partAction) {
        int result = RESULT_FAIL;

        String[] params = partAction.split(SPLIT_REG);
        int length = params.length;
        if (length < 2) {
            return result;
        }

        String byStr = params[0];

        // Fields are by_default|title|content. Further fields are ignored, and no JSON extras are
        // read for dialogs.
        if (DIALOG_DEFAULT.equals(byStr) && (length >= 3)) {
            String title = params[1];
            String content = params[2];

            Intent intent = new Intent(Constants.DIALOG.ACTION_DIALOG);
            intent.putExtra(Constants.DIALOG.TITLE, title);
            intent.putExtra(Constants.DIALOG.CONTENT, content);
            context.sendBroadcast(intent);

            result = RESULT_SUCCESS;
        }

        return result;
    }

    /**
     * Expects an object such as {"id":["int","42"],"name":["str","abc"]}, which gives the int
     * extra 42 and the String extra "abc". Entries are applied in the object's key order. The
     * method stops at the first unsupported entry and returns false, and extras already added stay
     * on the intent.
     */
    private static boolean createIntentParamsByJSON(Intent intent, String json) throws JSONException {

        JSONObject jObj = new JSONObject(json);
        if (jObj == null) {
            return true;
        }

        String paramName, paramType, paramValue;
        for (Iterator<String> itKeys = jObj.keys(); itKeys.hasNext();) {

            // 获取参数名
            paramName = itKeys.next();

            // 获取键值对的具体属性
            JSONArray jArray = jObj.getJSONArray(paramName);
            paramType = jArray.getString(0);
            paramValue = jArray.getString(1);

            if (!putParamToIntent(intent, paramType, paramName, paramValue)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Parse failures throw NumberFormatException and propagate up to forward's catch, so a bad
     * number fails the whole forward. Boolean values are true only for "true", ignoring case.
     */
    private static boolean putParamToIntent(Intent intent, String paramType, String paramName, String paramValue)
            throws JSONException {

        boolean result = true;

        if (PARAM_INT.equals(paramType)) {
            intent.putExtra(paramName, Integer.parseInt(paramValue));

        } else if (PARAM_STR.equals(paramType)) {
            intent.putExtra(paramName, paramValue);

        } else if (PARAM_BOOL.equals(paramType)) {
            intent.putExtra(paramName, Boolean.parseBoolean(paramValue));

        } else if (PARAM_CHAR.equals(paramType)) {
            // A char value must be exactly one character; "" or "ab" returns false.
            char[] cs = paramValue.toCharArray();
            if ((cs == null) || (cs.length != 1)) {
                result = false;
            } else {
                intent.putExtra(paramName, cs[0]);
            }

        } else if (PARAM_BYTE.equals(paramType)) {
            intent.putExtra(paramName, Byte.parseByte(paramValue));

        } else if (PARAM_FLOAT.equals(paramType)) {
            intent.putExtra(paramName, Float.parseFloat(paramValue));

        } else if (PARAM_SHORT.equals(paramType)) {
            intent.putExtra(paramName, Short.parseShort(paramValue));

        } else if (PARAM_LONG.equals(paramType)) {
            intent.putExtra(paramName, Long.parseLong(paramValue));

        } else if (PARAM_DOUB.equals(paramType)) {
            intent.putExtra(paramName, Double.parseDouble(paramValue));

        } else if (PARAM_BUNDLE.equals(paramType)) {
            // Reuses a Bundle extra of the same name if one exists, else attaches an empty one and
            // fills it. The value must itself be a JSON object string of the same shape, for
            // example ["bundle", "{\"k\":[\"str\",\"v\"]}"].
            Bundle bundle = intent.getBundleExtra(paramName);
            if (bundle == null) {
                bundle = new Bundle();
                intent.putExtra(paramName, bundle);
            }

            result = createBundleParamsByJSON(bundle, paramValue);

        } else {
            result = false;
        }

        return result;
    }

    /**
     * Mirrors putParamToIntent with the typed Bundle setters, so both methods must accept the same
     * tags.
     */
    private static boolean putParamToBundle(Bundle bundle, String paramType, String paramName, String paramValue)
            throws JSONException {

        boolean result = true;

        if (PARAM_INT.equals(paramType)) {
            bundle.putInt(paramName, Integer.parseInt(paramValue));

        } else if (PARAM_STR.equals(paramType)) {
            bundle.putString(paramName, paramValue);

        } else if (PARAM_BOOL.equals(paramType)) {
            bundle.putBoolean(paramName, Boolean.parseBoolean(paramValue));

        } else if (PARAM_CHAR.equals(paramType)) {
            char[] cs = paramValue.toCharArray();
            if ((cs == null) || (cs.length != 1)) {
                result = false;
            } else {
                bundle.putChar(paramName, cs[0]);
            }

        } else if (PARAM_BYTE.equals(paramType)) {
            bundle.putByte(paramName, Byte.parseByte(paramValue));

        } else if (PARAM_FLOAT.equals(paramType)) {
            bundle.putFloat(paramName, Float.parseFloat(paramValue));

        } else if (PARAM_SHORT.equals(paramType)) {
            bundle.putShort(paramName, Short.parseShort(paramValue));

        } else if (PARAM_LONG.equals(paramType)) {
            bundle.putLong(paramName, Long.parseLong(paramValue));

        } else if (PARAM_DOUB.equals(paramType)) {
            bundle.putDouble(paramName, Double.parseDouble(paramValue));

        } else if (PARAM_BUNDLE.equals(paramType)) {
            // A nested bundle recurses through createBundleParamsByJSON, so the nesting depth
            // follows the JSON.
            Bundle paramBundle = bundle.getBundle(paramName);
            if (paramBundle == null) {
                paramBundle = new Bundle();
                bundle.putBundle(paramName, paramBundle);
            }

            result = createBundleParamsByJSON(paramBundle, paramValue);

        } else {
            result = false;
        }

        return result;
    }

    /**
     * Uses the same entry shape and stop-at-first-failure rule as createIntentParamsByJSON.
     */
    private static boolean createBundleParamsByJSON(Bundle bundle, String json) throws JSONException {
        JSONObject jObj = new JSONObject(json);

        String paramName, paramType, paramValue;
        for (Iterator<String> itKeys = jObj.keys(); itKeys.hasNext();) {

            // 获取参数名
            paramName = itKeys.next();

            // 获取键值对的具体属性
            JSONArray jArray = jObj.getJSONArray(paramName);
            paramType = jArray.getString(0);
            paramValue = jArray.getString(1);

            if (!putParamToBundle(bundle, paramType, paramName, paramValue)) {
                return false;
            }
        }

        return true;
    }

    // 参数个数恰为targetLength时，最后一项为附加参数的JSON
    private static boolean loadIntentDataByParamLength(Intent intent, String[] params, int targetLength) throws JSONException {

        // Any other count is accepted without extras; for example, by_pkg with a target of 3
        // ignores a fourth field and beyond. A last field that is not valid JSON throws
        // JSONException.
        if (params.length == targetLength) {
            return createIntentParamsByJSON(intent, params[targetLength - 1]);
        }

        return true;
    }

    /**
     * Callers treat a false result as a failed forward.
     */
    private static boolean startActivity(Context context, Intent intent, boolean isNewTask) {
        try {

            if (isNewTask) {
                // Starting an activity from a Context that is not an Activity requires
                // FLAG_ACTIVITY_NEW_TASK. Every caller here passes true.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);

            return true;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }

        return false;
    }
}
