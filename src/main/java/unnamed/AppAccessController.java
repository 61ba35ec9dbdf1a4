/*
 * Locks apps that come to the front until the user allows them. A background thread polls every
 * 500 ms for the foreground package, and when it changes to one that is not exempt, a lock request
 * is posted to a Handler that shows a full-screen overlay on that Handler's thread. The overlay
 * offers four choices: allow once (a pending mark), allow for this run (a list that stopMonitor
 * clears), allow always (saved through AccessibleAppStore), or cancel, which sends the user home.
 * The allow lists and the pending mark are shared by the monitor thread and the UI thread through
 * synchronized methods, and stopMonitor hides the overlay and prepares a fresh thread so
 * startMonitor can run again.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.jallanor.anysupportMobile.R;

public class AppAccessController
{

	public Context context;
    public LockListener listener;
    public MonitorThread monitorThread;
    /**
     * Packages that answer the HOME intent, read once in the constructor, so launchers installed
     * later are not in it.
     */
    public ArrayList homeLauncherPackages;
    /**
     * Packages allowed for the current monitoring run; stopMonitor empties it.
     */
    public ArrayList temporaryAllowed;
    /**
     * Packages allowed always, loaded from allowedStore at construction and kept in step with the
     * store by addPermanentAllowed.
     */
    public ArrayList permanentAllowed;
    public AccessibleAppStore allowedStore;
    public WindowManager windowManager;
    /**
     * The overlay now attached to the window manager, or null; showLockScreen does nothing while
     * it is non-null, and hideLockScreen sets it back to null.
     */
    public LockScreenView lockScreen;
    /**
     * Created in the constructor with the default Handler constructor, so lock messages run on the
     * looper of the thread that built this controller.
     */
    public final LockHandler handler;
    /**
     * Package allowed once; the empty string means no mark, and starting as empty keeps the
     * equalsIgnoreCase calls from ever seeing null.
     */
    public String pendingPackage;
    /**
     * Last package acted on; starting empty means the first non-empty package read is always
     * processed.
     */
    public String lastForegroundPackage;
    public UsageReader usageReader;
    public SupportConfig settings;
    
    
    public AppAccessController(Context _context, LockListener lockListener)
    {
        pendingPackage = "";
        lastForegroundPackage = "";
        handler = new LockHandler(this);
        context = _context;
        monitorThread = new MonitorThread();
        homeLauncherPackages = queryHomeLaunchers();
        allowedStore = new AccessibleAppStore(_context);
        temporaryAllowed = new ArrayList();
        permanentAllowed = allowedStore.getAllowed();
        listener = lockListener;
        usageReader = new UsageReader();
        windowManager = (WindowManager)_context.getSystemService(Context.WINDOW_SERVICE);
        settings = SupportConfig.getInstance();
    }

	
	public static SupportConfig settingsOf(AppAccessController appAccessController)
    {
        return appAccessController.settings;
    }
	
	
    /**
     * Runs on the monitor thread at each tick and acts only when the foreground package differs,
     * ignoring case, from the last one seen. A package that stays in front is therefore checked
     * once: after an allow button hides the overlay, the same app still in front causes no new
     * lock request.
     */
    public final void checkForegroundApp()
    {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            String foregroundPkg;
            // From Android 5.1 the package comes from UsageReader; earlier releases take the
            // process name of the first entry returned by getRunningAppProcesses.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                foregroundPkg = usageReader.getForegroundPackage(context);
            else
                foregroundPkg = activityManager.getRunningAppProcesses().get(0).processName;
            // A null or empty result skips this tick without changing lastForegroundPackage.
            if(foregroundPkg == null || foregroundPkg.isEmpty())
                return;
            if(lastForegroundPackage.equalsIgnoreCase(foregroundPkg))
                return;
            lastForegroundPackage = foregroundPkg;
            // An allow-once mark lasts while its app stays in front: another app in front ends it.
            clearPendingPackageUnless(foregroundPkg);
            // Exempt covers this app, the listed system packages, home launchers and user-allowed
            // packages. isAllowed is evaluated last, so a pending allow-once mark is consumed only
            // when the package is not already exempt for another reason.
            if(isExempt(foregroundPkg))
            {
                // The listener hears only about packages the user allowed, never about system
                // packages or launchers.
                if(!isSystemExempt(foregroundPkg) && !isHomeLauncher(foregroundPkg))
                    listener.onAllowedAppOpened(foregroundPkg);
                return;
            }
            // Every package that is not exempt goes to requestLock, which still drops it when app
            // lock is switched off.
            requestLock(foregroundPkg);
        
    }    
	
	
	
	/**
	 * Checks each stored package with PackageManager and drops any that is not installed from both
	 * the persistent store and the given list, which is changed in place and returned. Stepping i
	 * back after a removal keeps the next element from being skipped: for [a, b, c] with b
	 * missing, i goes from 1 to 0 and then to 1 again, which now holds c.
	 */
	public static ArrayList removeUninstalledApps(Context context, ArrayList allowedList)
    {
        for(int i = 0; i < allowedList.size(); i++)
            try
            {
                context.getPackageManager().getApplicationInfo((String)allowedList.get(i), 0);
            }
            catch(PackageManager.NameNotFoundException nameNotFoundException)
            {
                Logger.error("AnySupport", String.format("[Main] check Exist App <error : %s>", nameNotFoundException.toString()));
                (new AccessibleAppStore(context)).remove((String)allowedList.get(i));
                allowedList.remove(i);
                i--;
            }

        return allowedList;
    }
	
	
	public static void goHomeFrom(AppAccessController appAccessController)
    {
        appAccessController.goHome();
    }	
    
    
    
    public static void runForegroundCheck(AppAccessController appAccessController)
    {
        appAccessController.checkForegroundApp();
    }
    
    
    // Checks the foreground app every 500 ms until interrupted.
    public class MonitorThread extends Thread
    {

    	/**
    	 * Thread.sleep throws when the thread is interrupted, and the loop exits through the
    	 * catch; an interrupt that arrives during a check is seen by the loop test instead.
    	 */
    	@Override
        public void run()
        {
            try
            {
                while(!Thread.currentThread().isInterrupted())
                {
                    Thread.sleep(500L);
                    runForegroundCheck(AppAccessController.this);
                }
            }
            catch(InterruptedException interruptedException)
            {
                Logger.error("AnySupport", String.format("[Main] App Accessible Check Thread <error : %s>", interruptedException.toString()));
            }
        }

	}
    
    
	public interface LockListener
    {
    	
		void onAllowedAppOpened(String packageName);
	}
	
	
	/**
	 * Full-screen overlay content inflated from screen_check_app, which turns the Back key into a
	 * trip to the home screen.
	 */
	public static class LockScreenView extends RelativeLayout
    {

		public final AppAccessController controller;
        
        public LockScreenView(Context context, AppAccessController _controller)
        {
            super(context);
            controller = _controller;
            LayoutInflater.from(context).inflate(R.layout.screen_check_app, this);
        }

    	@Override
        public boolean dispatchKeyEvent(KeyEvent event)
        {
            // Only the down event of Back is consumed here; its up event and all other keys take
            // the normal dispatch path.
            if(event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
            {
                goHomeFrom(controller);
                return true;
            } else
            {
                return super.dispatchKeyEvent(event);
            }
        }
    }
    
    
	/**
	 * Shows the lock overlay for the package carried in msg.obj. The controller is held weakly, so
	 * queued messages do not keep it alive, and if it has been collected the message is dropped.
	 */
	public static class LockHandler
        extends Handler
    {
	
		public final WeakReference owner;

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            AppAccessController controller = (AppAccessController)owner.get();
            if(controller != null)
            {
                String packageName = (String)msg.obj;
                controller.showLockScreen(packageName);
            }
        }

        public LockHandler(AppAccessController controller)
        {
            owner = new WeakReference(controller);
        }
	
	}


	public void startMonitor()
    {
        // A Thread can run only once, so calling this twice without stopMonitor in between throws
        // IllegalThreadStateException.
        monitorThread.start();
    }

    /**
     * Interrupts the monitor, waits at most 3 s for it to end, then swaps in a new unstarted
     * thread so startMonitor can be called again; the allowances for this run are cleared at the
     * end.
     */
    public void stopMonitor()
    {
        hideLockScreen();
        monitorThread.interrupt();
        try
        {
            monitorThread.join(3000L);
        }
        catch(InterruptedException interruptedException)
        {
            Logger.error("AnySupport", String.format("[Main] Stop App Access Manager Thread <error : %s>", interruptedException.toString()));
        }
        monitorThread = new MonitorThread();
        temporaryAllowed.clear();
    }
	
	
    public synchronized void addTemporaryAllowed(String packageName)
    {
        temporaryAllowed.add(packageName);
    }

    public synchronized void addPermanentAllowed(String packageName)
    {
        // The package goes into the persistent store as well as the in-memory list, so a new
        // controller that reloads the store still allows it.
        allowedStore.add(packageName);
        permanentAllowed.add(packageName);
    }

	public synchronized void setPendingPackage(String packageName)
    {
        pendingPackage = packageName;
    }

	public synchronized void clearPendingPackageUnless(String packageName)
    {
        // Clears the mark unless the given package is the marked one, compared ignoring case.
        if(!packageName.equalsIgnoreCase(pendingPackage))
            pendingPackage = "";
    }
	
	
	 /**
	  * Sends the HOME intent with FLAG_ACTIVITY_NEW_TASK, which starting an activity from a
	  * non-activity context requires, then removes the overlay 500 ms later. The plain Handler()
	  * needs the calling thread to have a looper; the Back key and cancel button paths run on the
	  * UI thread.
	  */
	 public final void goHome()
	    {
	        Intent homeIntent = new Intent();
	        homeIntent.setAction(Intent.ACTION_MAIN);
	        homeIntent.addCategory(Intent.CATEGORY_HOME);
	        context.startActivity(homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	        (new Handler()).postDelayed(new Runnable() {

	        	@Override
	            public void run()
	            {
	                hideLockScreen();
	            }

	        }, 500L);
	    }
	 
	 
	 
	 public final ArrayList queryHomeLaunchers()
	    {
	    	PackageManager packageManager = context.getPackageManager();
	        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
	        homeIntent.addCategory(Intent.CATEGORY_HOME);
	        List homeActivities = packageManager.queryIntentActivities(homeIntent, 1);
	        ArrayList launcherPackages = new ArrayList();
	        ResolveInfo resolveInfo;
	        // Each resolved home activity adds its package name in the loop's update clause, so a
	        // package with several home activities may appear more than once.
	        for(Iterator iterator = homeActivities.iterator(); iterator.hasNext(); launcherPackages.add(resolveInfo.activityInfo.packageName))
	        {
	        	resolveInfo = (ResolveInfo)iterator.next();
	        }

	        return launcherPackages;
	    }
		 
		
		 // A pending package is allowed once; the temporary and permanent lists allow it every time.
		 // The lists and the mark change on the UI thread while the monitor thread reads them here.
		 public final synchronized boolean isAllowed(String packageName)
		    {
		    	if(packageName.equalsIgnoreCase(pendingPackage))
	            {
	                pendingPackage = "";
	                return true;
	            }
	            Iterator iterator = temporaryAllowed.iterator();
	            while(iterator.hasNext())
	                if(packageName.equalsIgnoreCase((String)iterator.next()))
	                    return true;
	            iterator = permanentAllowed.iterator();
	            while(iterator.hasNext())
	                if(packageName.equalsIgnoreCase((String)iterator.next()))
	                    return true;
	            return false;
		    }
			

	 public final boolean isExempt(String packageName)
	    {
	        return isSystemExempt(packageName) || isHomeLauncher(packageName) || isAllowed(packageName);
	    }

	    public final boolean isSystemExempt(String packageName)
	    {
	        // This app's own package and three fixed system packages are never locked, compared
	        // ignoring case.
	        return packageName.equalsIgnoreCase(context.getPackageName()) || packageName.equalsIgnoreCase("com.android.systemui") || packageName.equalsIgnoreCase("com.google.android.permissioncontroller") || packageName.equalsIgnoreCase("com.google.android.packageinstaller");
	    }
		
	    
	    public final boolean isHomeLauncher(String packageName)
	    {
	        Iterator iterator = homeLauncherPackages.iterator();
	        while(iterator.hasNext()) 
	            if(packageName.equalsIgnoreCase((String)iterator.next()))
	                return true;
	        return false;
	    }

	
	public final void requestLock(String packageName)
    {
        // With app lock switched off in the shared settings, nothing is locked. checkForegroundApp
        // has already recorded the package as lastForegroundPackage, so it is not checked again
        // until another app comes to the front.
        if(!settingsOf(this).appLockEnabled)
            return;
        // At most one lock message is queued at a time, and later requests are dropped while it
        // waits; showLockScreen also ignores requests while an overlay is shown.
        if(!handler.hasMessages(0))
        {
            
            Message message = handler.obtainMessage();
            message.what = 0;
            message.obj = packageName;
            handler.sendMessage(message);
        }
    }
	
	
	 
	 
	 public void showLockScreen(String packageName)
	    {
	            if(lockScreen != null)
	            	return;
	            WindowManager.LayoutParams layoutparams;
	            // Window type is TYPE_PHONE before Android 8.0 and TYPE_APPLICATION_OVERLAY from
	            // 8.0, where the older type is not accepted for app overlays.
	            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O)
	                layoutparams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
	            else
	                layoutparams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
	            lockScreen = new LockScreenView(context, this);
	            final String lockScreenPackage = packageName;
	            CardView allowOnceButton = lockScreen.findViewById(R.id.button_check_app_one);
	            CardView allowThisSessionButton = lockScreen.findViewById(R.id.button_check_app_this);
	            CardView allowAlwaysButton = lockScreen.findViewById(R.id.button_check_app_always);
	            CardView cancelButton = lockScreen.findViewById(R.id.button_check_app_cancel);
	            
	            // Each allow button records the package on the controller held by the shared
	            // settings, which need not be this instance, and then removes the overlay.
	            allowOnceButton.setOnClickListener(new android.view.View.OnClickListener() {

	            	@Override
	                public void onClick(View v)
	                {
	                    settingsOf(AppAccessController.this).appAccessController.setPendingPackage(lockScreenPackage);
	                    hideLockScreen();
	                }
	            	});


	            // The allowance for this run lasts until stopMonitor clears the temporary list.
	            allowThisSessionButton.setOnClickListener(new android.view.View.OnClickListener() {

	            	@Override
	                public void onClick(View v)
	                {
	                	settingsOf(AppAccessController.this).appAccessController.addTemporaryAllowed(lockScreenPackage);
	                    hideLockScreen();
	                }
	            });

	            // Saved to the store, so the package stays allowed across stops and new
	            // controllers.
	            allowAlwaysButton.setOnClickListener(new android.view.View.OnClickListener() {

	            	@Override
	                public void onClick(View v)
	                {
	                	settingsOf(AppAccessController.this).appAccessController.addPermanentAllowed(lockScreenPackage);
	                    
	                    hideLockScreen();
	                }
	            });

	            // Cancel leaves the overlay up and sends the user home; goHome removes the overlay
	            // after its delay.
	            cancelButton.setOnClickListener(new android.view.View.OnClickListener() {

	            	@Override
	                public void onClick(View view)
	                {
	                    goHomeFrom(AppAccessController.this);
	                }
	            });
	            
	            ImageView image = lockScreen.findViewById(R.id.application_icon);
	            TextView title = lockScreen.findViewById(R.id.application_name);
	            PackageManager pManager = context.getPackageManager();
	            try
	            {
	                PackageItemInfo appInfo = pManager.getApplicationInfo(lockScreenPackage, 0);
	                Drawable icon = appInfo.loadIcon(pManager);
	                if(icon != null)
	                {
	                    // Draws the icon into a bitmap of its intrinsic size. A drawable with no
	                    // intrinsic size makes createBitmap throw, which lands in the catch below.
	                    Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
	                    Canvas canvas = new Canvas(bitmap);
	                    icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
	                    icon.draw(canvas);
	                    image.setImageBitmap(bitmap);
	                }
	                String name = appInfo.loadLabel(pManager).toString();
	                String appName;
	                // An empty label falls back to the package name, as does any exception,
	                // including a package that is not installed.
	                if(name.isEmpty())
	                    appName = lockScreenPackage;
	                else
	                    appName = name;
	                title.setText(appName);
	            }catch(Exception e)
	            {
	                Logger.error("AnySupport", String.format("[Main] Lock App <error : %s>", e.toString()));
	                title.setText(lockScreenPackage);
	            }
	            
	            // Immersive full-screen flags keep the status and navigation bars hidden while the
	            // overlay is up.
	            lockScreen.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	            lockScreen.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	            windowManager.addView(lockScreen, layoutparams);
	            // lockScreenClosed is set to false only after addView returns; hideLockScreen sets
	            // it back to true.
	            settings.lockScreenClosed.set(false);
	    }
	 
	 
	 public void hideLockScreen()
	    {
		 	// The flag is set to true on every call, even when no overlay is attached; removing
		 	// the view and nulling the field lets the next lock request show a new overlay.
		 	settings.lockScreenClosed.set(true);
	        if(lockScreen != null)
	        {
	            ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).removeView(lockScreen);
	            lockScreen = null;
	        }
	    }
}
