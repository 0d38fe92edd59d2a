/*
 * Hosts the main screen, where a bottom navigation bar swaps one fragment at a time into the
 * content container. The first fragment is added only on a fresh start, because a recreated
 * activity gets its fragment back from the saved state. Each onCreate also starts the download and
 * sync services. It then turns off the bar's shifting mode through reflection.
 */
package co.ixnotor.exam.activities

import android.annotation.SuppressLint
import android.app.Fragment
import android.content.Intent
import android.os.Bundle
import android.support.design.internal.BottomNavigationItemView
import android.support.design.internal.BottomNavigationMenuView
import android.support.design.widget.BottomNavigationView
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.MenuItem
import co.ixnotor.exam.R
import co.ixnotor.exam.fragments.AboutFragment
import co.ixnotor.exam.fragments.ExamFragment
import co.ixnotor.exam.fragments.ScoreFragment
import co.ixnotor.exam.fragments.SettingsFragment
import co.ixnotor.exam.fragments.TrainingSubjectFragment
import co.ixnotor.exam.managers.DownloadDataService
import co.ixnotor.exam.managers.SyncDataService
import co.ixnotor.exam.util2.LocaleHelper

class MainActivity : AppCompatActivity(), BottomNavigationView.OnNavigationItemSelectedListener {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    LocaleHelper.applyLocale(this)
    setContentView(R.layout.activity_main)

    if (savedInstanceState == null) {
      showFragment(TrainingSubjectFragment())
    }

    val navigation = findViewById<BottomNavigationView>(R.id.navigation)
    navigation.setOnNavigationItemSelectedListener(this)

    disableShiftMode()

    // These start requests are sent on every creation of the activity, including after a rotation.
    startService(Intent(this, DownloadDataService::class.java))
    startService(Intent(this, SyncDataService::class.java))
  }

  override fun onNavigationItemSelected(item: MenuItem): Boolean {
    val fragment: Fragment
    // menuPosition is the item's position in the navigation menu and must match the order in the
    // menu resource.
    val menuPosition: Int

    when (item.itemId) {
      R.id.nav_about -> {
        fragment = AboutFragment()
        menuPosition = 3
      }
      R.id.nav_exam -> {
        fragment = ExamFragment()
        menuPosition = 1
      }
      R.id.nav_score -> {
        fragment = ScoreFragment()
        menuPosition = 2
      }
      R.id.nav_settings -> {
        fragment = SettingsFragment()
        menuPosition = 4
      }
      R.id.nav_training -> {
        fragment = TrainingSubjectFragment()
        menuPosition = 0
      }
      else -> return false
    }

    val navigation = findViewById<BottomNavigationView>(R.id.navigation)
    val menuItem = navigation.menu.getItem(menuPosition)
    // Reselecting the tab already shown does nothing. The new fragment is dropped, and false is
    // returned.
    if (menuItem.isChecked) return false

    showFragment(fragment)
    return true
  }

  private fun showFragment(fragment: Fragment) {
    // replace removes the fragment currently in R.id.content, so the container holds one fragment
    // at a time.
    fragmentManager.beginTransaction()
        .replace(R.id.content, fragment)
        .commit()
  }

  @SuppressLint("RestrictedApi")
  private fun disableShiftMode() {
    val navigation = findViewById<BottomNavigationView>(R.id.navigation)
    val menuView = navigation.getChildAt(0) as BottomNavigationMenuView
    try {
      // mShiftingMode is a private field of the menu view. If it is absent, the
      // NoSuchFieldException below is logged and the bar keeps its default behaviour.
      val shiftingMode = menuView.javaClass.getDeclaredField("mShiftingMode")
      shiftingMode.isAccessible = true
      shiftingMode.setBoolean(menuView, false)
      shiftingMode.isAccessible = false
      for (i in 0 until menuView.childCount) {
        val item = menuView.getChildAt(i) as BottomNavigationItemView

        item.setShiftingMode(false)
        // Checked state is reapplied so that each item redraws with shifting turned off.
        item.setChecked(item.itemData.isChecked)
      }
    } catch (e: NoSuchFieldException) {
      Log.e("BNVHelper", "Unable to get shift mode field", e)
    } catch (e: IllegalAccessException) {
      Log.e("BNVHelper", "Unable to change value of shift mode", e)
    }
  }
}
