package prirorex.library.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.gson.Gson;

public class Utils {

    /**
     * The versionName of the manifest, or "" when the package cannot be read.
     */
    public static String GetAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String GetAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Starts cls with the object as JSON in the "json" extra.
     */
    public static void show(Context context, Object object, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        intent.putExtra("json", new Gson().toJson(object));
        context.startActivity(intent);
    }

    /**
     * Weight in kg over the square of the height in metres. A missing height or weight gives 0.
     */
    public static float calculateBmi(int height, int weight) {
        if (height <= 0 || weight <= 0) {
            return 0;
        }
        float meter = height / 100f;
        return weight / (meter * meter);
    }

    /**
     * The Chinese adult grades: below 18.5, below 24, below 28, and 28 or more.
     */
    public static String bmiDesc(Context context, float bmi) {
        if (bmi < 18.5f) {
            return "偏瘦";
        } else if (bmi < 24) {
            return "正常";
        } else if (bmi < 28) {
            return "超重";
        }
        return "肥胖";
    }

    /**
     * Text that is not a whole number gives 0.
     */
    public static int ParseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
