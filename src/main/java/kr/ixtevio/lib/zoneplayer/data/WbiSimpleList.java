package kr.ixtevio.lib.zoneplayer.data;

import java.util.ArrayList;
import java.util.Iterator;

import kr.ixtevio.lib.zoneplayer.util.StringUtil;

public class WbiSimpleList implements BaseInterface{
	private ArrayList<Wbi> wbiArrayList = new ArrayList<Wbi>();

	public ArrayList<Wbi> getArrayList(){
		return wbiArrayList;
	}
	/**
	 * Stores the caller's list itself, so later changes by either side are shared.
	 */
	public void setArrayList(ArrayList<Wbi> _array){
		wbiArrayList = _array;
	}
	public boolean add(Wbi wbi){
		// Duplicates are refused by identity, so two objects with the same fields can both be
		// added.
		if( !wbiArrayList.contains(wbi)){
			wbiArrayList.add(wbi);
			return true;
		}
		return false;
	}
	public boolean remove(Wbi wbi){
		return wbiArrayList.remove(wbi);
	}
	public Wbi get(int _idx){
		return wbiArrayList.get(_idx);
	}
	public Iterator<Wbi> iterator(){
		return wbiArrayList.iterator();
	}
	// the items' urls (mrl), in list order
	public String[] toArray(){
		String[] urls = new String[wbiArrayList.size()];
		for (int i = 0; i < urls.length; i++)
			urls[i] = wbiArrayList.get(i).url;
		return urls;
	}
	public int size(){
		return wbiArrayList.size();
	}
	// position of the first item whose url is _mrl, or minus one
	public int indexOf(String _mrl){
		for (int i = 0; i < wbiArrayList.size(); i++)
			if (StringUtil.equals(wbiArrayList.get(i).url, _mrl))
				return i;
		return -1;
	}
	public void clear(){
		wbiArrayList.clear();
	}
}
