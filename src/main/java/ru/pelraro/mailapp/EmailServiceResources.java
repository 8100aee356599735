/*
 * Maps the login keys used by the service chooser to per-service settings: icon resource, email
 * domain suffix, whether the service uses OAuth and whether it is the default account. resolve
 * picks an entry from a login key and the app's default account type.
 */
package ru.pelraro.mailapp;

import com.my.mail.R;

import ru.pelraro.auth.Authenticator;

public class EmailServiceResources
{
    /**
     * Icon value for the entries that have no logo drawable.
     */
    public static final int NO_ICON = -1;

    public enum MailServiceResources
    {
        GOOGLE("LOGIN_TO_GOOGLE_DOMAIN", true, R.drawable.logo_google, "@google.com", false),
        OUTLOOK("LOGIN_TO_OUTLOOK_DOMAIN", true, R.drawable.logo_outlook, "@outlook.com", false),
        AOL("LOGIN_TO_AOL_DOMAIN", true, R.drawable.logo_aol, "@aol.com", false),
        YAHOO("LOGIN_TO_YAHOO_DOMAIN", true, R.drawable.logo_yahoo, "@yahoo.com", false),
        MAILRU_DEFAULT("pelraro.ru", false, NO_ICON, "@pelraro.ru", true),
        MYCOM_DEFAULT("my.com", false, NO_ICON, "", false);

        private final String loginKey;
        private final int iconRes;
        private final String domain;
        private final boolean defaultAccount;
        private final boolean oauth;

        MailServiceResources(String loginKey, boolean oauth, int iconRes, String domain, boolean defaultAccount)
        {
            this.loginKey = loginKey;
            this.iconRes = iconRes;
            this.domain = domain;
            this.defaultAccount = defaultAccount;
            this.oauth = oauth;
        }

        int getIconRes()
        {
            return iconRes;
        }

        public String getDomain()
        {
            return domain;
        }

        public boolean isDefaultAccount()
        {
            return defaultAccount;
        }

        public static MailServiceResources resolve(String type, String defaultType)
        {
            // For the MY_COM default type the login key selects the entry: LOGIN_TO_AOL_DOMAIN
            // gives AOL, while LOGIN_TO_OTHER_DOMAIN or null matches nothing and gives
            // MYCOM_DEFAULT. For MAIL_RU the key is ignored, and any other default type, including
            // null, throws.
            if (Authenticator.ValidAccountTypes.MY_COM.getAccountType().equals(defaultType))
            {
                MailServiceResources[] resources = MailServiceResources.values();
                for (int i = 0; i < resources.length; i++)
                {
                    if (resources[i].loginKey.equals(type))
                    {
                        return resources[i];
                    }
                }
                return  MYCOM_DEFAULT;
            }
            else if(Authenticator.ValidAccountTypes.MAIL_RU.getAccountType().equals(defaultType))
            {
                return MAILRU_DEFAULT;
            }
            else
            {
                throw new IllegalArgumentException("unknow account type=" + defaultType);
            }
        }

		public boolean isOauth()
        {
			return oauth;
		}
    }

}
