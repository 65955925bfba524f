/*
 * Lists installed apps with a search box and writes each checkbox change back to a repository that
 * a subclass supplies. Apps the repository marks as checked come first, then the rest. Subclasses
 * call setCheckedPackagesRepository and then loadApps after super.onCreate, and each change to the
 * search text calls loadApps again with the query. A load runs on a new thread under a fair lock.
 * It resolves the checked packages, prunes missing ones, appends the cached unchecked apps,
 * filters by the query, and posts the result to the adapter on the UI thread.
 */
package by.peltelin.android.mivodor

import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.ArrayList
import java.util.LinkedHashSet
import java.util.concurrent.locks.ReentrantLock

open class AppsListActivity : AppCompatActivity() {

    private val TAG = AppsListActivity::class.java.simpleName

    private lateinit var adapter: AppItemAdapter
    /**
     * Serializes background loads so that rapid query changes never build lists concurrently. It is
     * fair, so waiting loads run in the order they asked, and the latest query's list is shown last.
     */
    private val loadLock = ReentrantLock(true)
    /**
     * Filled once on the first load and reused by every later load. Its items are the same objects
     * handed to the adapter for the unchecked part of the list.
     */
    private var allApps: ArrayList<AppItem>? = null
    /**
     * Null until a subclass sets it. While null, no app is shown as checked and checkbox changes
     * are not saved.
     */
    private var checkedPkgRepo: CheckedPackagesRepository? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apps_list)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val recyclerView = findViewById<RecyclerView>(R.id.recycleView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = AppItemAdapter(recyclerView)
        adapter.setItemOnClickListener(object : AppItemAdapter.OnPackageCheckedChanged {
            override fun onPackageCheckedChanged(packageName: String, isChecked: Boolean) {
                Log.d(TAG, "$packageName isChecked: $isChecked")

                // Only the repository changes here. The checked app moves to the top only on the
                // next load.
                if (isChecked) checkedPkgRepo?.addToCheckedPackages(packageName)
                else checkedPkgRepo?.removeFromCheckedPackages(packageName)

                Log.d(TAG, "checked apps: ${checkedPkgRepo?.checkedPackages}")
            }
        })
        recyclerView.adapter = adapter
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.apps_list_menu, menu)
        val searchView = menu.findItem(R.id.apps_list_menu__search).actionView as SearchView
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                Log.d(TAG, "onQueryTextSubmit")
                // Returning false leaves the submit action to the SearchView's default handling.
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                Log.d(TAG, "onQueryTextChange")
                // Each text change starts a new background load, and the fair lock runs these
                // loads one at a time in the order they were asked for.
                loadApps(newText)
                return true
            }
        })
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The up arrow acts as Back, and the item still falls through to super.
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setApps(apps: List<AppItem>) {
        findViewById<TextView>(R.id.textView).text = ""
        adapter.setApps(apps)
    }

    fun setCheckedPackagesRepository(provider: CheckedPackagesRepository) {
        this.checkedPkgRepo = provider
    }

    fun loadApps() {
        loadApps(null)
    }

    private fun getApps(exceptPackages: Set<String>?): ArrayList<AppItem> {
        // The package scan happens only on the first load. Later loads, including ones with a new
        // filter, reuse the result, so apps installed after that scan are not listed.
        if (allApps == null) {
            allApps = AppItem.getInstalledApps(this, false, null, null)
        }

        val apps = ArrayList<AppItem>()
        for (app in allApps!!) {
            // Checked packages are skipped so that each app appears once, in the sorted checked
            // section at the top.
            if (exceptPackages != null && exceptPackages.contains(app.packageName)) continue
            // A cached item keeps the flag the adapter set when it was checked, but it is only
            // listed here while unchecked.
            app.isChecked = false
            apps.add(app)
        }
        return apps
    }

    private fun loadApps(filter: String?) {
        Thread {
            loadLock.lock()
            try {
                val start = System.currentTimeMillis()
                // These are new AppItem objects built from the repository, so setting their flag
                // does not touch the cached list.
                val checkedApps = getCheckedApps()
                val checkedPackages = LinkedHashSet<String>()
                for (item in checkedApps) {
                    item.isChecked = true
                    checkedPackages.add(item.packageName)
                }

                val allApps = getApps(checkedPackages)
                // Example: with checked {c, a} and installed a, b, c, the list becomes a and c
                // (checked, sorted by label), then b.
                checkedApps.addAll(allApps)

                // The filter runs after the merge, so checked apps that don't match the query are
                // hidden too.
                val apps = checkedApps.filter {
                    it.isMatchFilter(filter)
                }
                // Views may only be changed on the UI thread, so the finished list is posted
                // there.
                runOnUiThread { setApps(apps) }

                val ms = System.currentTimeMillis() - start
                Log.d(TAG, "applications list loaded in $ms ms")

            } finally {
                // Unlocking in finally means a load that throws cannot block every later load.
                loadLock.unlock()
            }
        }.start()
    }

    private fun getCheckedApps(): ArrayList<AppItem> {
        val apps = ArrayList<AppItem>()
        // Packages that isPackageExisted rejects are removed from the repository, so they stop
        // being listed as checked.
        checkedPkgRepo?.checkedPackages?.forEach { packageName ->
            if (AppItem.isPackageExisted(this, packageName)) {
                apps.add(AppItem(packageManager, packageName))

            } else checkedPkgRepo?.removeFromCheckedPackages(packageName)
        }

        // Sorting by label keeps the checked section in a stable order regardless of how the
        // repository's set iterates.
        apps.sortBy {
            it.label
        }
        return apps
    }

    /**
     * Supplies the checked package names and receives checkbox changes. Each subclass implements
     * it over its own stored list.
     */
    interface CheckedPackagesRepository {
        val checkedPackages: Set<String>?

        fun addToCheckedPackages(packageName: String)

        fun removeFromCheckedPackages(packageName: String)
    }
}
