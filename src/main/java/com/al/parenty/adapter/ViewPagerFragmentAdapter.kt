/*
 * Supplies ViewPager2 pages from a list of fragment instances, in the order addFragment appends
 * them. replaceFragment swaps the instance at a position and notifies the pager. Item ids come
 * from each fragment's hashCode and containsItem checks the same ids, so the pager treats the
 * swapped-in fragment as a new page rather than reusing the old one's state.
 */
package com.al.parenty.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

class ViewPagerFragmentAdapter(fragmentManager: FragmentManager, lifecycle: Lifecycle) :
    FragmentStateAdapter(fragmentManager, lifecycle) {
    private val arrayList: ArrayList<Fragment> = ArrayList()


    fun addFragment(fragment: Fragment) {
        arrayList.add(fragment)
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    override fun createFragment(position: Int): Fragment {
        return arrayList[position]
    }

    // Each page is known by its fragment instance, so a replaced page gets a new id and is shown.
    override fun getItemId(position: Int): Long = arrayList[position].hashCode().toLong()

    override fun containsItem(itemId: Long): Boolean = arrayList.any { it.hashCode().toLong() == itemId }

    /**
     * p must be an existing index, or the list assignment throws before any notification.
     */
    fun replaceFragment(p: Int, fragment: Fragment) {
        arrayList[p] = fragment
        notifyItemChanged(p)
    }
}
