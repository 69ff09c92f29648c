package com.caltelin.tabgame.model.lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** In-memory store of loaded objects, in the order they were put. getAll returns a copy. */
public class Box<T> {
	private final List<T> items = new ArrayList<>();

	public synchronized long count() {
		return items.size();
	}

	public synchronized List<T> getAll() {
		// A copy, so callers may iterate or change it while other threads put.
		return new ArrayList<>(items);
	}

	public synchronized void put(T item) {
		items.add(item);
	}

	public synchronized void put(Collection<? extends T> all) {
		items.addAll(all);
	}

	public synchronized void removeAll() {
		items.clear();
	}
}
