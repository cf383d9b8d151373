/*
 * Keeps a process-wide login flag, reset to false when the application is created and read or
 * written through the two accessors.
 */
package tv.fennevel.qmlive;

import android.app.Application;

public class QMApplication extends Application {

	private boolean hasLogIn = false; //登录标识
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		hasLogIn = false;
	}
	
	public void setLogInState(boolean login){
		hasLogIn = login;
	}
	
	public boolean getLogInState(){
		return hasLogIn;
	}
	
}
