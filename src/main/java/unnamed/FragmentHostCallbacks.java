package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public abstract class FragmentHostCallbacks extends FragmentHostBase
{

	public final Activity activity;
    public final Context context;
    public final int mode;
    public final HostStore store;
    public final Handler handler;
    public final Activity getActivity()
    {
        return activity;
    }

    public final Context getContext()
    {
        return context;
    }

    public final HostStore getStore()
    {
        return store;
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
        int i = requestCode;
        if(i != -1)
        {
            throw new IllegalStateException("Starting activity with a requestCode requires a FragmentActivity host".toString());
        } else
        {
            ActivityCompat.startActivity(context, intent, options);
            return;
        }
    }

    public FragmentHostCallbacks(Activity activity, Context context, Handler handler, int mode)
    {
        ParamChecks.checkNotNull(context, "context");
        ParamChecks.checkNotNull(handler, "handler");
        this.activity = activity;
        this.context = context;
        this.handler = handler;
        this.mode = mode;
        store = new HostStoreImpl();
    }

    public FragmentHostCallbacks(FragmentActivity fragmentactivity)
    {
        this(fragmentactivity, fragmentactivity, new Handler(), 0);
    }
}
