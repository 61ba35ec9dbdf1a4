/*
 * Abstract fragment host that holds an activity, a context, a handler and a window animation
 * setting, and creates its FragmentManager as a HostStoreImpl. Subclasses supply the host object,
 * dump output, layout inflater and options-menu invalidation. Starting an activity from a fragment
 * works only without a request code.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentContainer;
import androidx.fragment.app.FragmentManager;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Objects;

public abstract class FragmentHostCallbacks extends FragmentContainer
{

	public final Activity activity;
    public final Context context;
    public final int windowAnimations;
    public final FragmentManager fragmentManager;
    public final Handler handler;
    public final Activity getActivity()
    {
        return activity;
    }

    public final Context getContext()
    {
        return context;
    }

    public final FragmentManager getFragmentManager()
    {
        return fragmentManager;
    }

    public final Handler getHandler()
    {
        return handler;
    }

    public abstract Object getHost();

    public abstract void dump(String prefix, FileDescriptor fd, PrintWriter writer, String args[]);

    public abstract LayoutInflater getLayoutInflater();

    public abstract void onInvalidateOptionsMenu();

    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode, Bundle options)
    {
        // A request code of -1 means no result is wanted; any other value throws
        // IllegalStateException, and otherwise the intent starts through ContextCompat with the
        // host context.
        if(requestCode != -1)
        {
            throw new IllegalStateException("Starting activity with a requestCode requires a FragmentActivity host");
        } else
        {
            ContextCompat.startActivity(context, intent, options);
            return;
        }
    }

    /**
     * Context and handler must be non-null; activity is not checked and may be null.
     */
    public FragmentHostCallbacks(Activity activity, Context context, Handler handler, int windowAnimations)
    {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(handler, "handler");
        this.activity = activity;
        this.context = context;
        this.handler = handler;
        this.windowAnimations = windowAnimations;
        fragmentManager = new HostStoreImpl();
    }

    public FragmentHostCallbacks(FragmentActivity fragmentactivity)
    {
        // Uses the activity as both activity and context, a Handler on the calling thread's
        // looper, and 0 for window animations.
        this(fragmentactivity, fragmentactivity, new Handler(), 0);
    }
}
