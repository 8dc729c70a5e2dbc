/*
 * Chooses and applies the app's UI language from a supported list given as the "languages"
 * parameter, which must be set before the first get() or the constructor throws. A chosen language
 * is applied to the application's base resources and saved in this helper's preferences under
 * "lng". loadLanguage reapplies the saved or default choice.
 */
package com.obravia.android.core.helper2;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.obravia.android.core.util.Languages;
import com.obravia.android.core.util.StringUtil;

import java.util.Locale;

public class LanguageHelper extends AbstractHelper
{
	public static final String PARAM_LANGUAGES = "languages";
	private static LanguageHelper instance = null;
	private String[] mSupportedLanguages;

	public static LanguageHelper get()
	{
		if (instance == null)
		{
			instance = new LanguageHelper();
		}
		return instance;
	}

	private LanguageHelper()
	{
		if (hasParam(PARAM_LANGUAGES) == false)
			throw new IllegalArgumentException("LanguageHelper needs a parameter '" + PARAM_LANGUAGES + "' - Check com.obravia.util.Languages for possible languages");

		mSupportedLanguages = (String[]) getParam(PARAM_LANGUAGES);
	}

	public void loadLanguage()
	{
		changeLang(getSelectedLang());
	}

	public void updateLang(String lang)
	{
		changeLang(lang);
		// The locale is changed before the choice is saved, and commit writes synchronously.
		getPreferences().edit().putString("lng", lang).commit();
	}

	public void updateLang(Languages.Language lang)
	{
		updateLang(Languages.toISO639(lang));
	}

	public String getSelectedLang()
	{
		// Order: the saved choice first, then the device language if it matches a supported one
		// ignoring case, else the first supported entry; an empty supported list makes that index
		// fail. Example: nothing saved, device "de", supported {"nl","en"} gives "nl".
		String lang = getPreferences().getString("lng", null);
		if (lang == null)
		{
			lang = Locale.getDefault().getLanguage();

			if (!isAllowedLanguage(lang))
				lang = mSupportedLanguages[0];
		}
		return lang;
	}

	public String[] getSupportedLanguages()
	{
		return mSupportedLanguages;
	}

	public String getReadableName(String isoLang, boolean translated)
	{
		Locale l = new Locale(isoLang);
		// With translated true the name is given in the selected language, otherwise in the
		// language itself: "fr" shows as "Français", or as "Frans" when Dutch is selected.
		String langName = l.getDisplayLanguage(translated ? new Locale(getSelectedLang()) : l);
		return StringUtil.ucfirst(langName);
	}

	private void changeLang(String lang)
	{
		LogcatHelper.Logcat.d(getClass().getName(), "Changing language to " + lang);

		Locale newLocale = new Locale(lang);
		Configuration config = new Configuration();
		// A fresh Configuration carries only the locale. The update goes to the application's base
		// context, which requires the stored context to be an Application.
		config.locale = newLocale;
		getBaseContext().getResources().updateConfiguration(config, null);
	}

	private Context getBaseContext()
	{
		return ((Application) getContext()).getBaseContext();
	}

	private boolean isAllowedLanguage(String language)
	{
		for (int i = 0; i < mSupportedLanguages.length; i++)
		{
			if (mSupportedLanguages[i].equalsIgnoreCase(language))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * The current language, based on the selected language
	 * 
	 * @return
	 */
	public Languages.Language getCurrentLanguage()
	{
		String strLang = getSelectedLang();

		if (strLang.equalsIgnoreCase("nl"))
		{
			return Languages.Language.Dutch;
		}
		else if (strLang.equalsIgnoreCase("fr"))
		{
			return Languages.Language.French;
		}
		else if (strLang.equalsIgnoreCase("en"))
		{
			return Languages.Language.English;
		}
		else
		{
			// default = Dutch
			return Languages.Language.Dutch;
		}
	}
}
