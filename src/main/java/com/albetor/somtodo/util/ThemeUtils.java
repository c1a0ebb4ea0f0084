/*
 * Resolves named drawables, colors, strings, booleans, fonts and folder icons at run time. It
 * looks first in the resources of the package stored as the current theme, then in the app's own
 * resources when that package is not installed or lacks the name. Every lookup starts from
 * PrefUtils.getThemePackageName, so when the stored name is the app's own package both steps read
 * the same resources. getDrawble feeds getStateDrawble, which turns name suffixes into pressed,
 * focused or checked state pairs, and setDrawble, setTextColor and getDrawbleRepeatXY apply the
 * results to views. Theme packages are found by a declared permission and installed through the
 * system package installer.
 */
package com.albetor.somtodo.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.albetor.somtodo.ui.widget.FolderDrawable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ThemeUtils {

	private static Typeface typeface;

	/**
	 * Request code that installTheme passes to startActivityForResult, so the calling activity can
	 * match the installer's result in onActivityResult.
	 */
	public static final int THEME_INSTALL = 0;

	public static String getThemePackageName(Context context) {
		return PrefUtils.getThemePackageName(context);
	}

	/**
	 * True when the stored theme package differs from this app's own package name, that is when an
	 * external theme is selected.
	 */
	public static boolean isThemeApply(Context context) {
		return !context.getPackageName().equals(getThemePackageName(context));
	}

	/**
	 * Unlike the one-argument form, this tells whether the given package is the stored theme; a
	 * null packageName throws NullPointerException at equals.
	 */
	public static boolean isThemeApply(Context context, String packageName) {
		if (packageName.equals(getThemePackageName(context))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A package counts as a theme only when it declares the permission
	 * "com.albetor.somtodo.theme.v1". GET_PERMISSIONS is needed, since without it permissions
	 * stays null and nothing matches.
	 */
	public static ArrayList<String> getSomThemePackageNames(Context context) {

		ArrayList<String> result = new ArrayList<String>();

		List<PackageInfo> installedPackages = context.getPackageManager()
				.getInstalledPackages(PackageManager.GET_PERMISSIONS);

		// Packages that declare no permissions have a null array and are skipped.
		for (int i = 0; i < installedPackages.size(); i++) {
			PermissionInfo[] perms = installedPackages.get(i).permissions;
			if (perms != null) {
				for(int j = 0; j < perms.length; j++) {
					// Only an exact name match counts; each match adds the package name and logs
					// it under the "theme" tag.
					if ("com.albetor.somtodo.theme.v1".equals(perms[j].name)) {
						result.add(installedPackages.get(i).packageName);
						SomLog.d("theme", installedPackages.get(i).packageName);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Image views get the drawable as their image content, while text views and relative layouts
	 * get it as their background; any other view type is left untouched.
	 */
	public static void setDrawble(Context context, View view, String drawableName) {
		if (view instanceof ImageView) {
			ImageView iv = (ImageView) view;
			iv.setImageDrawable(getDrawble(context, drawableName));
		} else if (view instanceof TextView) {
			TextView tv = (TextView) view;
			tv.setBackgroundDrawable(getDrawble(context, drawableName));
		} else if (view instanceof RelativeLayout) {
			RelativeLayout rl = (RelativeLayout) view;
			rl.setBackgroundDrawable(getDrawble(context, drawableName));
		}
	}

	/**
	 * Adds state variants by a naming rule. A name ending in "_n" pairs d with "<base>_p" as its
	 * pressed image or, failing that, with "<base>_f" as its focused image, both in the same
	 * package. A name ending in "ff" is taken as "<base>off" and pairs with "<base>on" as its
	 * checked image. Names shorter than two characters, other suffixes, and "_n" names without a
	 * partner return d unchanged.
	 */
	private static Drawable getStateDrawble(Context context, Resources res, String drawableName, Drawable d,
			String packageName) {

		if (drawableName.length() < 2)
			return d;

		String suffix = drawableName.substring(drawableName.length() - 2, drawableName.length());
		if ("_n".equals(suffix)) {
			String baseName = drawableName.substring(0, drawableName.length() - 2);
			// Example: "btn_add_n" looks up "btn_add_p" first and only then "btn_add_f", so a
			// theme that provides both gets only the pressed variant.
			int resId = res.getIdentifier(baseName + "_p", "drawable", packageName);
			if (resId != 0) {
				Drawable stateDrawable = res.getDrawable(resId);
				return Utils.getPressdDrawble(res, d, stateDrawable);
			} else {
				resId = res.getIdentifier(baseName + "_f", "drawable", packageName);
				if (resId != 0) {
					Drawable stateDrawable = res.getDrawable(resId);
					return Utils.getFocusDrawble(res, d, stateDrawable);
				}
			}
		} else if ("ff".equals(suffix)) {
			// Three characters are cut because the suffix test saw only the "ff" of "off":
			// "thm_switch_off" gives base "thm_switch_" and partner "thm_switch_on".
			String baseName = drawableName.substring(0, drawableName.length() - 3);
			int resId = res.getIdentifier(baseName + "on", "drawable", packageName);
			// If the given package lacks the "on" image, the app's own resources supply it, so a
			// theme may override only the "off" image.
			if (resId == 0) {
				res = context.getResources();
				resId = res.getIdentifier(baseName + "on", "drawable", context.getPackageName());
			}

			// The unchecked state shows the original drawable and the checked state shows the "on"
			// drawable.
			StateListDrawable bg = new StateListDrawable();
			bg.addState(new int[] { -android.R.attr.state_checked }, d);
			bg.addState(new int[] { android.R.attr.state_checked }, res.getDrawable(resId));
			return bg;
		}

		return d;
	}

	public static StateListDrawable getListSelector(Context c, String normalColor, String pressedColor) {
		StateListDrawable d = new StateListDrawable();
		// An empty normal color adds no unpressed state, so the selector draws nothing when not
		// pressed; both colors are resolved by name through getColor.
		if (!"".equals(normalColor)) {
			d.addState(new int[] { -android.R.attr.state_pressed }, new ColorDrawable(getColor(c, normalColor)));
		}
		d.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(getColor(c, pressedColor)));
		return d;
	}

	public static StateListDrawable getListSelector(Context c, String pressedColor) {
		// Builds a pressed-only selector by passing an empty normal color.
		return getListSelector(c, "", pressedColor);
	}

	/**
	 * Looks up the name as a drawable in the theme package, then as a color there, wrapped in a
	 * ColorDrawable with no state pairing. It falls back to getSomNoteDrawble when the package is
	 * missing or has neither. Theme drawables and fallback results go through getStateDrawble;
	 * theme colors do not.
	 */
	public static Drawable getDrawble(Context context, String drawableId) {
		PackageManager pm = context.getPackageManager();
		String packageName = getThemePackageName(context);

		Resources res = null;
		try {
			// Throws NameNotFoundException when the stored theme package is not installed, for
			// example after it was uninstalled.
			res = pm.getResourcesForApplication(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			return getSomNoteDrawble(context, drawableId);
		}

		int resId = res.getIdentifier(drawableId, "drawable", packageName);

		if (resId == 0) {
			resId = res.getIdentifier(drawableId, "color", packageName);
			if (resId == 0) {
				return getSomNoteDrawble(context, drawableId);
			} else {
				return new ColorDrawable(res.getColor(resId));
			}
		} else {
			Drawable d = res.getDrawable(resId);
			return getStateDrawble(context, res, drawableId, d, packageName);
		}
	}

	/**
	 * Colors pass through unchanged, and any other result is cast to BitmapDrawable, so the named
	 * resource must be a plain bitmap and not a name that getStateDrawble turns into a state pair.
	 * The theme bool "thm_tilemode_clamp" picks CLAMP, which stretches the edge pixels, instead of
	 * the default REPEAT tiling on both axes.
	 */
	public static Drawable getDrawbleRepeatXY(Context context, String drawableId) {
		Drawable d = getDrawble(context, drawableId);
		if (d instanceof ColorDrawable) {
			return d;
		} else {
			BitmapDrawable bd = (BitmapDrawable) d;
			if (getBool(context, "thm_tilemode_clamp")) {
				bd.setTileModeXY(Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			} else {
				bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			}
			return d;
		}
	}

	/**
	 * Runs the same drawable-then-color lookup against the app's own resources, then applies state
	 * pairing there as well. If the name exists as neither, resId stays 0 and getColor(0) throws
	 * Resources.NotFoundException.
	 */
	private static Drawable getSomNoteDrawble(Context context, String drawableId) {
		Drawable d = null;
		int resId = context.getResources().getIdentifier(drawableId, "drawable", context.getPackageName());
		if (resId == 0) {
			resId = context.getResources().getIdentifier(drawableId, "color", context.getPackageName());
			d = new ColorDrawable(context.getResources().getColor(resId));
		} else {
			d = context.getResources().getDrawable(resId);
		}
		return getStateDrawble(context, context.getResources(), drawableId, d, context.getPackageName());
	}

	/**
	 * Views that are not TextViews are ignored.
	 */
	public static void setTextColor(Context context, View view, String colorId) {
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			tv.setTextColor(getColor(context, colorId));
		}
	}

	/**
	 * Reads a color by name from the theme package. It falls back to the app's own color of that
	 * name when the package is missing, which is logged, or when the package lacks the name. A
	 * name absent from both reaches getColor with id 0, which throws Resources.NotFoundException.
	 */
	public static int getColor(Context context, String colorId) {
		PackageManager pm = context.getPackageManager();
		String packageName = getThemePackageName(context);

		Resources res = null;
		try {
			res = pm.getResourcesForApplication(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			SomLog.e("getColor NameNotFoundException " + e.getMessage());
			int resid = context.getResources().getIdentifier(colorId, "color", context.getPackageName());
			return context.getResources().getColor(resid);
		}

		int resId = res.getIdentifier(colorId, "color", packageName);
		if (resId == 0) {
			res = context.getResources();
			resId = res.getIdentifier(colorId, "color", context.getPackageName());
		}

		return res.getColor(resId);
	}

	/**
	 * Uses the same two-step lookup as getColor for string resources; here the missing-package
	 * case is not logged.
	 */
	public static String getString(Context context, String stringId) {
		PackageManager pm = context.getPackageManager();
		String packageName = getThemePackageName(context);

		Resources res = null;
		try {
			res = pm.getResourcesForApplication(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			int resid = context.getResources().getIdentifier(stringId, "string", context.getPackageName());
			return context.getResources().getString(resid);
		}

		int resId = res.getIdentifier(stringId, "string", packageName);
		if (resId == 0) {
			res = context.getResources();
			resId = res.getIdentifier(stringId, "string", context.getPackageName());
		}

		return res.getString(resId);
	}

	/**
	 * Fills six slots, "thm_folder_color_1" through "thm_folder_color_6": slot i reads the name
	 * numbered i + 1.
	 */
	public static int[] getFolderColors(Context context) {
		int folderColors[] = new int[6];

		for (int i = 0; i < folderColors.length; i++) {
			folderColors[i] = getColor(context, "thm_folder_color_" + (i + 1));
		}

		return folderColors;
	}

	/**
	 * color is a zero-based index: 0 reads "thm_folder_color_1" and 5 reads "thm_folder_color_6".
	 */
	public static int getFolderColor(Context context, int color) {
		return getColor(context, "thm_folder_color_" + (color + 1));
	}

	/**
	 * Tries three names in order. First "thm_folder_<folder>_base" in the theme, wrapped in a
	 * FolderDrawable with the chosen color. Then the per-color "thm_folder_<folder>_<color + 1>"
	 * in the theme, returned as is without wrapping. Last, the app's own base image in a
	 * FolderDrawable. Example: folder "work" with color 2 tries "thm_folder_work_base", then
	 * "thm_folder_work_3".
	 */
	public static Drawable getFolderDrawable(Context context, String folder, int color) {
		PackageManager pm = context.getPackageManager();
		String packageName = getThemePackageName(context);

		String name = getFolderIdName(folder);
		Resources res = null;
		try {
			res = pm.getResourcesForApplication(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			// A missing theme package skips straight to the app's own base image.
			int resId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
			return new FolderDrawable(context.getResources(), resId, context, color, folder);
		}

		int resId = res.getIdentifier(name, "drawable", packageName);
		if (resId == 0) {
			resId = res.getIdentifier(getFolderIdName(folder, color), "drawable", packageName);
			if (resId == 0) {
				name = getFolderIdName(folder);
				resId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
				return new FolderDrawable(context.getResources(), resId, context, color, folder);
			} else {
				return res.getDrawable(resId);
			}
		} else {
			resId = res.getIdentifier(name, "drawable", packageName);
			return new FolderDrawable(res, resId, context, color, folder);
		}
	}

	private static String getFolderIdName(String folder) {
		StringBuilder sb = new StringBuilder();
		sb.append("thm_folder_");
		sb.append(folder).append("_base");
		return sb.toString();
	}

	private static String getFolderIdName(String folder, int color) {
		StringBuilder sb = new StringBuilder();
		sb.append("thm_folder_");
		sb.append(folder).append("_");
		sb.append(color + 1);
		return sb.toString();
	}

	/**
	 * Returns the theme package's resources, or the app's own when that package is not installed;
	 * callers cannot tell which they got.
	 */
	public static Resources getThemeResources(Context context) {
		PackageManager pm = context.getPackageManager();
		String packageName = getThemePackageName(context);
		Resources res = null;
		try {
			res = pm.getResourcesForApplication(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			return context.getResources();
		}

		return res;
	}

	/**
	 * Uses the same two-step lookup as getColor for bool resources.
	 */
	public static boolean getBool(Context context, String boolId) {
		PackageManager pm = context.getPackageManager();
		String packageName = getThemePackageName(context);

		Resources res = null;
		try {
			res = pm.getResourcesForApplication(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			int resId = context.getResources().getIdentifier(boolId, "bool", context.getPackageName());
			return context.getResources().getBoolean(resId);
		}

		int resId = res.getIdentifier(boolId, "bool", packageName);

		if (resId == 0) {
			res = context.getResources();
			resId = res.getIdentifier(boolId, "bool", context.getPackageName());
		}

		return res.getBoolean(resId);
	}

	/**
	 * Returns null when the theme package is missing, when its "fonts" asset folder cannot be
	 * listed, or when that folder is empty. Otherwise it loads the first file name the listing
	 * returns. With no external theme, the app's own assets are read, since the stored package is
	 * then the app itself. Nothing is cached, so each call creates a new Typeface.
	 */
	public static Typeface getFont(Context context) {
		PackageManager pm = context.getPackageManager();
		String packageName = getThemePackageName(context);

		Resources res = null;
		try {
			res = pm.getResourcesForApplication(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}

		String[] fontNames;
		try {
			fontNames = res.getAssets().list("fonts");
		} catch (IOException e) {
			return null;
		}

		if (fontNames.length == 0)
			return null;

		return Typeface.createFromAsset(res.getAssets(), "fonts/" + fontNames[0]);
	}

	/**
	 * Reads the theme flag "thm_style_black", resolved like any other bool.
	 */
	public static boolean isBackTheme(Context context) {
		return ThemeUtils.getBool(context, "thm_style_black");
	}

	/**
	 * Opens the package installer on the given APK, which must lie under a folder in
	 * xml/file_paths; the result returns to the activity with request code THEME_INSTALL.
	 */
	public static void installTheme(AppCompatActivity activity, File file) {
		SomLog.i("installTheme");
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The authority must match a FileProvider declared in the manifest as
		// "<package>.fileprovider"; otherwise getUriForFile throws IllegalArgumentException.
		Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		// Lets the installer read the content URI without holding a storage permission.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivityForResult(intent, THEME_INSTALL);
	}
}
