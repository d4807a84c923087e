package com.ibm.focus.utils;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Set similar to HashSet but instead of saving reference to members, it saving WeakReference.
 * The iterator skip the members that already removed by GC.
 * I.e iterator not gurantee to iterate on all members
 *
 *
 *
 */

public class WeakHashSet<T> implements Iterable<T>{

	/**
	 * The two maps stay inverse to each other. Every add and remove updates both, and elements are
	 * keyed by hashCode alone.
	 */
	private HashMap<Integer,WeakReference<T>>	elemHash2ref = new HashMap<Integer,WeakReference<T>>();
	private HashMap<WeakReference<T>,Integer>	ref2elemHash = new HashMap<WeakReference<T>,Integer>();
	/**
	 * Referents cleared by GC are enqueued here. cleanGarbageCollected drains the queue to drop
	 * their entries.
	 */
	private ReferenceQueue<T>					q = new ReferenceQueue<T>();

	public void 				add(T elem){

	    if(elem == null)
	        throw new RuntimeException("Undefined value");
	    
		WeakReference<T> ref = new WeakReference<T>(elem, q);
		
		// drop the reference previously stored for the same hash so it is not iterated twice
		WeakReference<T> oldRef = elemHash2ref.put(elem.hashCode(), ref);
		if(oldRef != null)
			ref2elemHash.remove(oldRef);
		ref2elemHash.put(ref, elem.hashCode());
		
	}

	
	
	public void 		remove(T elem){

	      if(elem == null)
	            throw new RuntimeException("Undefined value");

		Integer elemHash = elem.hashCode();
		WeakReference<T> ref = elemHash2ref.get(elemHash);
		// Nothing is stored under this hash, so there is nothing to remove.
		if(ref == null) return;

		elemHash2ref.remove(elemHash);
		ref2elemHash.remove(ref);
	}


	@Override
	public Iterator<T> iterator(){
		
		cleanGarbageCollected();
		
		// The iterator walks a copied list, so add or remove during iteration does not affect it.
		ArrayList<T> elems = new ArrayList<T>(ref2elemHash.size());
		
		for(WeakReference<T> ref : ref2elemHash.keySet()){
			
			T obj = ref.get();
			
			if(obj != null)
				elems.add(obj);
		}
		
		return elems.iterator();
	}

	
	private void cleanGarbageCollected(){

		Reference<? extends T> ref;
		
		while((ref = q.poll()) != null) {

			Integer elemHash = ref2elemHash.get(ref);

			ref2elemHash.remove(ref);

			elemHash2ref.remove(elemHash);
		}

	}

	@SuppressWarnings("UnusedDeclaration")
    public int size() {
		// Purging happens only in iterator(), so this count can still include collected referents.
		return ref2elemHash.size();
	}

}
