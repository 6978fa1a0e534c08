/*
 * Keeps one resource per key and counts references to it. getResource allocates through the
 * subclass's allocateResource on the first non-zero request and adds to the count. putResource
 * subtracts, and when the count reaches zero it passes the resource to freeResource and drops the
 * key. clear frees every stored resource whatever its count.
 */
package com.obrivik.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public abstract class ResourceManager<Key, Resource>
	{
	private Map<Key, ManagedResource<Key, Resource>> fResources = new HashMap<Key, ManagedResource<Key, Resource>>();

	public void clear()
		{
		for(ManagedResource<Key, Resource> resource : fResources.values())
			freeResource(resource.getResource());
		
		fResources.clear();
		}
	
	public Resource getResource(Key key, int numRequested)
		{
		if(numRequested < 0)
			throw new IllegalArgumentException();
		
		ManagedResource<Key, Resource> resource = fResources.get(key);
		if(resource == null)
			{
			// A count of zero only looks up an existing resource, so an unknown key fails here
			// instead of allocating a resource that nobody holds.
			if(numRequested == 0)
				throw new NoSuchElementException();
			resource = new ManagedResource<Key, Resource>(allocateResource(key));
			fResources.put(key, resource);
			}
		resource.acquireReferences(numRequested);
		return resource.getResource();
		}
	
	public boolean putResource(Key key, int numReceived)
		{
		if(numReceived <= 0)
			throw new IllegalArgumentException();
		
		ManagedResource<Key, Resource> resource = fResources.get(key);
		if(resource == null)
			throw new NoSuchElementException("No managed resource for "+key);
		
		// Example: after getResource(k, 3), putResource(k, 2) leaves 1 and returns false, and
		// putResource(k, 1) then frees the resource and returns true.
		boolean deleted = resource.releaseReferences(numReceived);
		if(deleted)
			{
			freeResource(resource.getResource());
			fResources.remove(key);
			}
		return deleted;
		}
	
	public int getResourceReferences(Key key)
		{
		ManagedResource<Key, Resource> resource = fResources.get(key);
		return resource != null ? resource.getReferences() : 0;
		}
	
	public Set<Key> getResourceKeys()
		{
		// The returned view shows later additions and removals but cannot change the map itself.
		return Collections.unmodifiableSet(fResources.keySet());
		}
	
	protected abstract Resource allocateResource(Key key);
	protected abstract void freeResource(Resource resource);
	
	private static class ManagedResource<Key, Resource>
		{
		private Resource fResource;
		private int fReferences;
		
		public ManagedResource(Resource resource)
			{
			fResource = resource;
			fReferences = 0;
			}
		
		public Resource getResource()
			{
			return fResource;
			}
		
		public int getReferences()
			{
			return fReferences;
			}
		
		public void acquireReferences(int num)
			{
			fReferences += num;
			}
		
		public boolean releaseReferences(int num)
			{
			// Releasing more than is held throws before the count changes, so the count never goes
			// negative.
			if(num > fReferences)
				throw new IllegalArgumentException();
			fReferences -= num;
			return fReferences == 0;
			}
		}
	}
