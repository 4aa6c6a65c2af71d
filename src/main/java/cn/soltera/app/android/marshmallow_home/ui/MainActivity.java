/*
 * Hosts four tab fragments chosen from a bottom navigation bar. Tabs are switched by hiding and
 * showing fragments that stay added, and touch events are passed to the visible fragment before
 * and after normal dispatch. Creating the screen also starts the MQTT service, and the selected
 * tab is saved and restored across recreation.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cn.soltera.app.android.marshmallow_home.service.MyMqttService;
import cn.soltera.app.android.marshmallow_home.util.WindowUtils;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

import home.BaseFragment;
import home.HomeFragment;
import home.ManagementFragment;
import home.PersonalFragment;

public class MainActivity extends BaseActivity {
    public BottomNavigationView bottomNavigation;
    /**
     * The list order is the index used by switchFragment: 0 home, 1 quick, 2 management, 3
     * personal.
     */
    public List<Fragment> fragments = new ArrayList<>();

    public BaseFragment currentFragment;

    /**
     * Returns true only for the four known tab ids, so any other id is rejected.
     */
    private boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.navigation_home) {
            switchFragment(0);
            return true;
        }

        if (itemId == R.id.navigation_quick) {
            switchFragment(1);
            return true;
        }

        if (itemId == R.id.navigation_mgmt) {
            switchFragment(2);
            return true;
        }

        if (itemId == R.id.navigation_personal) {
            switchFragment(3);
            return true;
        }
        return false;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initFragments();

        WindowUtils.initWindow(this);

        // The main screen is reached with a logged-in user and a current place; MQTT runs from here
        // until logout stops it.
        startService(new Intent(this, MyMqttService.class));
    }

    public final void initFragments(){
        fragments.clear();
        fragments.add(new HomeFragment());
        fragments.add(new QuickFragment());
        fragments.add(new ManagementFragment());
        fragments.add(new PersonalFragment());

        bottomNavigation = findViewById(R.id.nav_view);
        bottomNavigation.setOnItemSelectedListener(this::onNavigationItemSelected);

        // Shows the home tab first, which also sets currentFragment before any touch event
        // arrives.
        switchFragment(0);
    }

    /**
     * Hides every other visible fragment and adds the chosen one on first use, so tabs keep their
     * state; for example, switching from 0 to 2 hides fragment 0 and adds fragment 2 once.
     * commitAllowingStateLoss lets the switch go through even after state has been saved.
     */
    public final void switchFragment(int index) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        currentFragment = (BaseFragment) fragments.get(index);
        for (int i = 0; i < fragments.size(); i++) {
            if (i != index) {
                Fragment fragment = fragments.get(i);
                if (!fragment.isHidden()) {
                    ft.hide(fragment);
                }
            }
        }

        if (!currentFragment.isAdded()) {
            ft.add(R.id.nav_host_fragment, currentFragment);
        }

        ft.show(currentFragment);
        ft.commitAllowingStateLoss();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // 事件分发前后分别通知当前Fragment
        if (currentFragment != null) {
            currentFragment.onBeforeTouchEvent(event);
        }

        // The result of normal dispatch is returned unchanged, so the fragment hooks cannot
        // consume an event.
        final boolean handleReturn = super.dispatchTouchEvent(event);

        if (currentFragment != null) {
            currentFragment.onAfterTouchEvent(event);
        }
        return handleReturn;
    }


    /**
     *  保存当前选中的导航项
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Only the selected tab id is written to the bundle.
        outState.putInt("selectedItemId", bottomNavigation.getSelectedItemId());
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        int selectedid = savedInstanceState.getInt("selectedItemId");
        // setSelectedItemId goes through onNavigationItemSelected, so the saved tab is shown
        // again.
        bottomNavigation.setSelectedItemId(selectedid);
    }
}
