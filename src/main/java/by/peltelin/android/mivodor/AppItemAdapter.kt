/*
 * Shows installed apps in a RecyclerView, each row with a package name, label, icon and a switch.
 * Toggling a switch reports the package and its new state to the registered listener. The row is
 * then moved so that checked apps stay grouped before unchecked ones, each group in label order.
 * The list passed to setApps should already be in that order, because placement counts from the
 * top using AppItem.compareTo.
 */
package by.peltelin.android.mivodor

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView

class AppItemAdapter(
    private val recyclerView: RecyclerView
) : RecyclerView.Adapter<AppItemAdapter.ViewHolder>() {

    private val TAG = AppItemAdapter::class.simpleName

    /**
     * The adapter's own mutable copy; moveItem reorders it in place.
     */
    private var apps = mutableListOf<AppItem>()

    interface OnPackageCheckedChanged {
        fun onPackageCheckedChanged(packageName: String, isChecked: Boolean)
    }

    private var listener: OnPackageCheckedChanged? = null

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val appPackageView: TextView
        val appNameView: TextView
        val appIconView: ImageView
        val switch: SwitchCompat

        init {
            appPackageView = itemView.findViewById(R.id.app_package)
            appNameView = itemView.findViewById(R.id.app_name)
            appIconView = itemView.findViewById(R.id.app_icon)
            switch = itemView.findViewById(R.id.enable_switch)
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)

        val itemView = inflater.inflate(R.layout.app_item, parent, false)

        // A tap anywhere on the row flips the switch, then runs the switch's click listener so the
        // same handling happens.
        itemView.setOnClickListener {
            val switch = itemView.findViewById<SwitchCompat>(R.id.enable_switch)
            switch.isChecked = !switch.isChecked
            switch.callOnClick()
        }

        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val app = apps[position]
        holder.appPackageView.text = app.packageName
        holder.appNameView.text = app.label
        holder.appIconView.setImageDrawable(app.icon)
        // The tag carries the package name, so the listener finds the current item by name rather
        // than by a position that may have changed since binding.
        holder.switch.tag = app.packageName
        holder.switch.isChecked = app.isChecked
        holder.switch.setOnClickListener {
            val switch = it.findViewById<SwitchCompat>(R.id.enable_switch)
            val packageName = switch.tag.toString()
            listener?.onPackageCheckedChanged(packageName, switch.isChecked)
            getAppItemPosition(packageName)?.let { i ->
                getAppItem(i)?.let { app ->
                    var n = 0
                    // Counts the leading checked items that sort before this app to find its slot.
                    // Example: [A✓, C✓, B, D] and checking B gives n=1, so B moves to index 1.
                    if (switch.isChecked) {
                        for (j in apps.indices) {
                            if (!apps[j].isChecked || app.compareTo(apps[j]) < 0) {
                                break
                            }
                            n += 1
                        }
                    } else {
                        // The item is still marked checked here, so it counts itself. Scanning
                        // stops at the first unchecked item that sorts after it. Example: [A✓, B✓,
                        // C✓, D] and unchecking B gives n=3.
                        for (j in apps.indices) {
                            if (!apps[j].isChecked && app.compareTo(apps[j]) < 0) {
                                break
                            }
                            n += 1
                        }
                    }
                    // Updated only after counting, because both loops depend on the item's old
                    // state.
                    app.isChecked = switch.isChecked
                    moveItem(i, n)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return apps.size
    }

    private fun getAppItem(position: Int): AppItem? {
        return if (position < apps.size) apps[position] else null;
    }

    /**
     * Linear search by package name; null if the package is absent.
     */
    private fun getAppItemPosition(packageName: String): Int? {
        apps.forEachIndexed { index: Int, appItem: AppItem ->
            if (appItem.packageName == packageName) {
                return index
            }
        }
        return null
    }

    /**
     * Copies the list and redraws everything.
     */
    fun setApps(apps: List<AppItem>) {
        this.apps = apps.toMutableList()
        notifyDataSetChanged()
    }

    fun setItemOnClickListener(listener: OnPackageCheckedChanged) {
        this.listener = listener
    }

    private fun moveItem(postitionFrom: Int, postitionTo: Int) {
        Log.d(TAG, "move item from position: $postitionFrom, to position: $postitionTo")
        if (postitionFrom == postitionTo) {
            return
        }
        val app = apps[postitionFrom]
        apps.removeAt(postitionFrom)
        if (postitionFrom > postitionTo) {
            apps.add(postitionTo, app)
            notifyItemMoved(postitionFrom, postitionTo)
            recyclerView.scrollToPosition(postitionTo)
        } else {
            // n was counted with the item still in the list, so after removing it the target index
            // shifts down by one. Example: moving from 1 to 3 inserts at 2, giving [A, C, B, D].
            apps.add(postitionTo - 1, app)
            notifyItemMoved(postitionFrom, postitionTo - 1)
            recyclerView.scrollToPosition(postitionFrom)
        }
    }

}
