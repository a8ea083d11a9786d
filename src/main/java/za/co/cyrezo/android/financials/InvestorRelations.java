/*
 * An Application subclass whose startup does only the default platform initialisation.
 */
package za.co.cyrezo.android.financials;

import android.app.Application;

public class InvestorRelations extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
	}
}
