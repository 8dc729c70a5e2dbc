/*
 * Looks up resource ids by type and name at run time in the application's own package, which is
 * cached at the first get(). Res gives static shortcuts for common resource types.
 */
package com.obravia.android.core.helper2;

public class ResourceHelper extends AbstractHelper
{
	private static ResourceHelper instance = null;

	private String sPackageName = "";

	public static ResourceHelper get()
	{
		if (instance == null)
		{
			instance = new ResourceHelper();
		}
		return instance;
	}

	private ResourceHelper()
	{
		sPackageName = getContext().getPackageName();
	}

	public int resource(String defType, String name)
	{
		// Resources.getIdentifier returns 0 when no resource of that type and name exists, so
		// callers must check for 0 before using the id. Example: resource("drawable", "logo")
		// gives the id of R.drawable.logo when it exists.
		return getContext().getResources().getIdentifier(name, defType, sPackageName);
	}
	
	public static class Res
	{
		public static int resource(String defType, String identifier)
		{
			// Creates the singleton on first use, so HelperManager.init must have run.
			return ResourceHelper.get().resource(defType, identifier);
		}
		
		public static int layout(String identifier)
		{
			return resource("layout", identifier);
		}

		public static int drawable(String identifier)
		{
			return resource("drawable", identifier);
		}
		
		public static int id(String identifier)
		{
			return resource("id", identifier);
		}
		
		public static int string(String identifier)
		{
			return resource("string", identifier);
		}
		
		public static int raw(String identifier)
		{
			return resource("raw", identifier);
		}
		
		public static int style(String identifier)
		{
			return resource("style", identifier);
		}
		
		public static int array(String identifier)
		{
			return resource("array", identifier);
		}
		
		public static int bool(String identifier)
		{
			return resource("bool", identifier);
		}
		
		public static int color(String identifier)
		{
			return resource("color", identifier);
		}
		
		public static int menu(String identifier)
		{
			return resource("menu", identifier);
		}
		
		public static int dimen(String identifier)
		{
			return resource("dimen", identifier);
		}
	}

}
