package kr.ixtevio.lib.zoneplayer.data;

import java.util.ArrayList;
import java.util.Iterator;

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
	public String[] toArray(){
		// The array returned by toArray is an Object array, so this cast throws at runtime for any
		// list.
		return (String[]) wbiArrayList.toArray();
	}
	public int size(){
		return wbiArrayList.size();
	}
	public int indexOf(String _mrl){
		// The list holds Wbi, so a String argument only matches if equals says so; with default
		// equality this returns minus one.
		return wbiArrayList.indexOf(_mrl);
	}
	public void clear(){
		wbiArrayList.clear();
	}
}
