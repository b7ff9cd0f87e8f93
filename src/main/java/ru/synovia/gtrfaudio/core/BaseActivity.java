/*
 * Activity base that hands ViewPump a wrapped context, opens the Room database exposed through the
 * public db field, and swaps fragments in R.id.container. newFragment skips a tag whose fragment
 * is already visible and defers the swap through a Handler to changeFragment. changeFragment
 * either pushes onto the back stack or clears it to make a new root, and the Up item pops one
 * entry.
 */
package ru.synovia.gtrfaudio.core;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.List;

import ru.gtrf.R;
import ru.synovia.gtrfaudio.model.MyDatabase;
import ru.synovia.gtrfaudio.utils.Utils;

import trikita.log.Log;

public class BaseActivity extends AppCompatActivity {
    public MyDatabase db;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Handing super the wrapped context makes every view inflation in this activity pass
        // through ViewPump's interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                getSupportFragmentManager().getBackStackEntryCount();
            }
        });

        // Uses the same database name and 1 to 2 migration as RoomThreade.getDB, and RoomThreade
        // reads the resulting db field through the activity.
        RoomDatabase.Builder builder = Room.databaseBuilder(getApplicationContext(),
                MyDatabase.class, "populus-database");
        builder.addMigrations(MyDatabase.MIGRATION_1_2);
        db = (MyDatabase) builder.build();
    }

    public void newFragment(final Fragment fr, final int tag, final boolean canBack) {
        // Int tags are stored as their decimal string, so tag 7 and "7" name the same fragment.
        if (isVisibleFragment(tag)) return;
        newFragment(fr, "" + tag, canBack);
    }

    public void newFragment(final Fragment fr, final String tag, final boolean canBack) {
        if (isVisibleFragment(tag)) return;

        // The Handler binds to the calling thread's Looper, so this must be called on a looper
        // thread; the swap runs on a later message pass, after the caller's current work returns.
        new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        changeFragment(fr, tag, canBack);
                        break;
                }
            }
        }.sendEmptyMessage(1);
    }

    private void changeFragment(final Fragment fr, final String tag, final boolean canBack) {
        Utils.hideKeyboard(BaseActivity.this);

        try {
            // With canBack the replace is recorded, so Back restores the previous fragment;
            // otherwise the stack is emptied first and the new fragment becomes the root.
            if (canBack) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.container, fr, tag);
                transaction.addToBackStack(null);
                // commitAllowingStateLoss lets the swap proceed after state has been saved, at the
                // cost of that transaction not being restored.
                transaction.commitAllowingStateLoss();
            } else {
                clearBackStack();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.container, fr, tag);
                transaction.commitAllowingStateLoss();
            }

            getSupportActionBar().setDisplayHomeAsUpEnabled(canBack);
        } catch (IllegalStateException e) {
            Log.d(e);
        }
    }

    public void clearBackStack() {
        // Passing null with POP_BACK_STACK_INCLUSIVE removes every entry; the pop is queued, not
        // immediate.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Utils.hideKeyboard(BaseActivity.this);
    }

    public Fragment getVisibleFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            // Returns the first visible fragment in the manager's list order, or null when none is
            // visible.
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.isVisible())
                    return fragment;
            }
        }
        return null;
    }

    public boolean isVisibleFragment(final int tag) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("" + tag);
        return fragment != null && fragment.isVisible();
    }

    public boolean isVisibleFragment(final String tag) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("" + tag);
        return fragment != null && fragment.isVisible();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Utils.hideKeyboard(BaseActivity.this);
        }

        if (item.getItemId() == android.R.id.home) {
            //При нажатии Back подниматься в бэкстеке для предыдущих окон
            if (getSupportFragmentManager().getBackStackEntryCount() > 0)
                onBackPressed();
            // The Up item is consumed even with an empty back stack, so it never reaches the
            // superclass handler.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
