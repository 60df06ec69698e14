/*
 * Pages a list of fragments, with getItem returning the fragment at that index. Because
 * getItemPosition always returns POSITION_NONE, each notifyDataSetChanged makes the pager drop and
 * recreate every page, so setDataSource and setFragments can swap the whole list. setFragments
 * first removes the old fragments from the FragmentManager in one transaction before installing
 * the new list.
 */
package com.wc.wisecreatehomeautomation.adapter;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;

import java.util.List;

// 场景自定义适配器
public class MyScenesAdapter extends FragmentStatePagerAdapter {
	private FragmentManager fm;
	private List<Fragment> listFragment;
    public MyScenesAdapter(FragmentManager fm,
    		List<Fragment> listFragment) {
        super(fm);
        this.listFragment=listFragment;
        this.fm=fm;
    }

    @Override
    public int getCount() {
        return listFragment.size();
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }
    
	@Override
	public Fragment getItem(int position) {
		return listFragment.get(position) ;
	}

	public void setDataSource(List<Fragment> listFragment) {
		this.listFragment = listFragment;
		notifyDataSetChanged();
	}
	public void setFragments(List<Fragment> fragments)  
    {  
        if(listFragment!= null){  
               FragmentTransaction ft = fm.beginTransaction();  
            for(Fragment f:listFragment){  
                ft.remove(f);  
            }  
            ft.commitAllowingStateLoss();
            // Running pending transactions here makes the removals finish before the pager
            // rebuilds pages from the new list.
            fm.executePendingTransactions();  
           }  
        listFragment = fragments;  
        notifyDataSetChanged();  
    }  
	@Override
	public int getItemPosition(Object object)   
    {   
        return POSITION_NONE;   
    }  
}
