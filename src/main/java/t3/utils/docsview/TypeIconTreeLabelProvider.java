/*
 * Maps each field type to the small icon shown beside a node in the document tree. The mapping is
 * the same as in the table provider, but it uses the tree-* images. Every image is loaded once, in
 * the static initializer, into static fields that subclasses share. getImage is a switch over
 * FieldType that returns one of them. The class is abstract; subclasses supply the label text and
 * call getImage for the icon.
 */
package t3.utils.docsview;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;

import t3.utils.document.FieldType;
import t3.utils.gui.ImageSource;

public abstract class TypeIconTreeLabelProvider extends ColumnLabelProvider {

	/**
	 * Static and shared across all subclasses; they are set when the class is first initialized,
	 * not for each provider instance.
	 */
	protected static Image iconCollection = null;
	protected static Image iconObject = null;
	protected static Image iconArray = null;
	protected static Image iconOther = null;
	protected static Image iconField = null;
	protected static Image iconBinary = null;
	protected static Image iconBool = null;
	protected static Image iconCode = null;
	protected static Image iconCodePlus = null;
	protected static Image iconDate = null;
	protected static Image iconId = null;
	protected static Image iconNumber = null;
	protected static Image iconInt32 = null;
	protected static Image iconInt64 = null;
	protected static Image iconDBRef = null;
	protected static Image iconString = null;
	protected static Image iconSymbol = null;
	protected static Image iconTime = null;
	protected static Image iconRegex = null;
	protected static Image iconMinKey = null;
	protected static Image iconMaxKey = null;
	
	static {
		// The collection node reuses the 16x16 connection-view image; every other type uses a
		// tree-specific type-icons file.
		iconCollection = ImageSource.getImage("/t3/utils/fc/connection/16x16/collection.png");
		iconOther = ImageSource.getImage("/t3/utils/type-icons/tree-type-other-12.png");
		iconObject = ImageSource.getImage("/t3/utils/type-icons/tree-type-object-12.png");
		iconArray = ImageSource.getImage("/t3/utils/type-icons/tree-type-array-12.png");
		iconBinary = ImageSource.getImage("/t3/utils/type-icons/tree-type-binary-12.png");
		iconBool = ImageSource.getImage("/t3/utils/type-icons/tree-type-bool-12.png");
		iconCode = ImageSource.getImage("/t3/utils/type-icons/tree-type-code-12.png");
		iconCodePlus = ImageSource.getImage("/t3/utils/type-icons/tree-type-code-plus-12.png");
		iconDate = ImageSource.getImage("/t3/utils/type-icons/tree-type-date-12.png");
		iconId = ImageSource.getImage("/t3/utils/type-icons/tree-type-id-12.png");
		iconNumber = ImageSource.getImage("/t3/utils/type-icons/tree-type-number-12.png");		
		iconInt32 = ImageSource.getImage("/t3/utils/type-icons/tree-type-int32-12.png");
		iconInt64 = ImageSource.getImage("/t3/utils/type-icons/tree-type-int64-12.png");
		iconDBRef = ImageSource.getImage("/t3/utils/type-icons/tree-type-ref-12.png");
		iconString = ImageSource.getImage("/t3/utils/type-icons/tree-type-string-12.png");
		iconSymbol = ImageSource.getImage("/t3/utils/type-icons/tree-type-symbol-12.png");
		iconTime = ImageSource.getImage("/t3/utils/type-icons/tree-type-time-12.png");
		iconRegex = ImageSource.getImage("/t3/utils/type-icons/tree-type-regex-12.png");
		iconMinKey = ImageSource.getImage("/t3/utils/type-icons/tree-type-minkey-12.png");
		iconMaxKey  = ImageSource.getImage("/t3/utils/type-icons/tree-type-maxkey-12.png");
	}

	/**
	 * Each call returns one of the preloaded images and never loads anything. A null type throws
	 * NullPointerException, because a switch on a null enum does.
	 */
	public static Image getImage(FieldType type) {
		switch (type) {
		case COLLECTION:
			return iconCollection;
		case OBJECT:
		// Object and embedded-document nodes share one icon.
		case DOCUMENT:
			return iconObject;
		case ARRAY:
			return iconArray;
		case BOOLEAN:
			return iconBool;
		case BINARY:
			return iconBinary;
		case CODE:
			return iconCode;
		case CODE_WITH_SCOPE:
			return iconCodePlus;
		case DATE:
			return iconDate;
		case OBJECT_ID:
			return iconId;
		case NUMBER_INT:
			// Integer widths are kept apart: int32 and int64 get their own icons, and NUMBER gets
			// the generic number icon.
			return iconInt32;
		case NUMBER_LONG:
			return iconInt64;
		case NUMBER:
			return iconNumber;
		case DBREF:
			return iconDBRef;
		case STRING:
			return iconString;
		case SYMBOL:
			return iconSymbol;
		case TIMESTAMP:
			return iconTime;
		case REGEX:
			return iconRegex;
		case MIN_KEY:
			return iconMinKey;
		case MAX_KEY:
			return iconMaxKey;
		// No image for unspecified array elements, so the node shows only its text.
		case UNSPECIFIED_ARRAY_ELEMENT:
			return null;
		// Any FieldType constant not listed above falls back to the generic icon instead of null.
		default:
			return iconOther;
		}
	}
}
