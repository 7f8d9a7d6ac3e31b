/*
 * Saved view state that carries a map of string keys to Bundles alongside the superclass state.
 * writeToParcel writes the count, then all keys, then all Bundles in the same index order, and the
 * private Parcel constructor reads them back in that order, pairing keys[i] with Bundle i. CREATOR
 * sends both createFromParcel forms to that constructor, passing a null loader for the
 * one-argument form.
 */
package savedstate;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;
import androidx.customview.view.AbsSavedState;

public class ExtendableSavedState extends AbsSavedState {
	public final SimpleArrayMap<String, Bundle> states;

	@Override public String toString() {
		return "ExtendableSavedState{"
			+ Integer.toHexString(System.identityHashCode(this))
			+ " states=" + states + "}";
	}

	@Override public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// The count is written first because readStringArray and readTypedArray fill arrays that
		// must already be allocated at the right length.
		int count = states.size();
		dest.writeInt(count);
		String[] keys = new String[count];
		Bundle[] savedServiceStatesArray = new Bundle[count];

		// Using keyAt and valueAt with the same index keeps each key aligned with its Bundle.
		for (int i = 0; i < count; i++) {
			keys[i] = states.keyAt(i);
			savedServiceStatesArray[i] = states.valueAt(i);
		}
		dest.writeStringArray(keys);
		dest.writeTypedArray(savedServiceStatesArray, 0);
	}

	public ExtendableSavedState(Parcelable superState) {
		super(superState);
		states = new SimpleArrayMap<>();
	}

	private ExtendableSavedState(Parcel in, ClassLoader loader) {
		super(in, loader);
		int count = in.readInt();
		String[] keys = new String[count];
		in.readStringArray(keys);
		Bundle[] savedServiceStatesArray = new Bundle[count];
		in.readTypedArray(savedServiceStatesArray, Bundle.CREATOR);
		states = new SimpleArrayMap<>(count);
		for (int i = 0; i < count; i++) {
			states.put(keys[i], savedServiceStatesArray[i]);
		}
	}

	public static final Parcelable.Creator<ExtendableSavedState> CREATOR =
		new Parcelable.ClassLoaderCreator<ExtendableSavedState>() {
			@Override
			public ExtendableSavedState createFromParcel(Parcel source) {
				return new ExtendableSavedState(source, null);
			}

			@Override
			public ExtendableSavedState createFromParcel(Parcel source, ClassLoader loader) {
				return new ExtendableSavedState(source, loader);
			}

			@Override
			public ExtendableSavedState[] newArray(int size) {
				return new ExtendableSavedState[size];
			}
		};
}
