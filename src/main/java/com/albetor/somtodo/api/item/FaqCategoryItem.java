/*
 * Holds one FAQ category's titles in four languages, an icon URL, an id, a suffix and a cdate
 * number, and picks the title that matches the current locale. itemKey is an MD5 digest of id,
 * iconUrl and cdate joined together. The constructor recomputes it, and so does each of those
 * three setters, so the key reflects the latest values whatever order they are set in. Titles and
 * suffix never change it.
 */
package com.albetor.somtodo.api.item;

import com.albetor.api.util.EncryptionUtils;
import com.albetor.somtodo.util.Utils;

import java.util.Locale;

public class FaqCategoryItem {

	public FaqCategoryItem() {
		// Field initializers run before this body, so the first key is computed from an empty id,
		// an empty iconUrl and cdate 0, that is, from the string "0".
		makeItemKey();
	}

	private String titleKo = "";
	private String titleEn = "";
	private String titleJa = "";
	private String titleZh = "";

	private String itemKey = "";

	private String iconUrl = "";

	private String suffix = "";
	private String id = "";
	private long cdate = 0;

	/**
	 * Compares the string from Utils.getLocale with locale names: "ko_KR" or "ko" gives titleKo,
	 * "ja_JP" or "ja" gives titleJa, and only "zh_CN" gives titleZh. Anything else, such as
	 * "zh_TW" or "fr", falls back to titleEn.
	 */
	public String getTitleForLocal() {
		String title = titleEn;
		String locale = Utils.getLocale();
		if (Locale.KOREA.toString().equals(locale) || Locale.KOREAN.toString().equals(locale)) {
			title = titleKo;
		} else if (Locale.JAPAN.toString().equals(locale) || Locale.JAPANESE.toString().equals(locale)) {
			title = titleJa;
		} else if (Locale.CHINA.toString().equals(locale)) {
			title = titleZh;
		}
		return title;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
		makeItemKey();
	}

	public String getItemKey() {
		return itemKey;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
		makeItemKey();
	}
	
	public String getTitleKo() {
		return titleKo;
	}
	
	public void setTitleKo(String titleKo) {
		this.titleKo = titleKo;
	}
	
	public String getTitleEn() {
		return titleEn;
	}
	
	public void setTitleEn(String titleEn) {
		this.titleEn = titleEn;
	}
	
	public String getTitleJa() {
		return titleJa;
	}
	
	public void setTitleJa(String titleJa) {
		this.titleJa = titleJa;
	}
	
	public String getTitleZh() {
		return titleZh;
	}
	
	public void setTitleZh(String titleZh) {
		this.titleZh = titleZh;
	}

	private void makeItemKey() {
		// Uses plain string concatenation, so id "7", iconUrl "a.png" and cdate 5 hash the text
		// "7a.png5". A null id or url enters as the text "null".
		this.itemKey = EncryptionUtils.generateMD5(id + iconUrl + cdate);
	}

	public long getCdate() {
		return cdate;
	}

	public void setCdate(long cdate) {
		this.cdate = cdate;
		makeItemKey();
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("┌┬ titleKo : ").append(titleKo).append("\n");
		builder.append("│├ titleEn : ").append(titleEn).append("\n");
		builder.append("│├ titleJa : ").append(titleJa).append("\n");
		builder.append("│└ titleZh : ").append(titleZh).append("\n");

		builder.append("├─ cdate : ").append(cdate).append("\n");
		builder.append("├─ iconUrl : ").append(iconUrl).append("\n");
		builder.append("├─ itemKey : ").append(itemKey).append("\n");
		builder.append("├─ suffix : ").append(suffix).append("\n");
		builder.append("└─ id : ").append(id).append("\n");
		return builder.toString();
	}
}
