/*
 * Gives a typed view of a J9TenantNativeData structure at an address in a memory image, reading
 * each field at the offset published on the J9TenantNativeData class. Code gets instances through
 * the static cast methods, which map address 0 to the shared NULL instance and wrap any other
 * address. The arithmetic methods build new pointers through cast and leave this one unchanged:
 * add and sub step whole structures, while the offset forms step bytes. Each field has a reader
 * that loads the stored value at its offset and wraps it in the matching pointer or scalar type.
 * Each field also has an EA method that only computes the field's own address.
 */
package com.ibm.j9ddr.vm27.pointer.generated;

import com.ibm.j9ddr.CorruptDataException;
import com.ibm.j9ddr.GeneratedFieldAccessor;
import com.ibm.j9ddr.GeneratedPointerClass;
import com.ibm.j9ddr.NullPointerDereference;
import com.ibm.j9ddr.vm27.pointer.AbstractPointer;
import com.ibm.j9ddr.vm27.pointer.IDATAPointer;
import com.ibm.j9ddr.vm27.pointer.PointerPointer;
import com.ibm.j9ddr.vm27.pointer.StructurePointer;
import com.ibm.j9ddr.vm27.pointer.VoidPointer;
import com.ibm.j9ddr.vm27.structure.J9TenantNativeData;
import com.ibm.j9ddr.vm27.types.IDATA;
import com.ibm.j9ddr.vm27.types.Scalar;
import com.ibm.j9ddr.vm27.types.UDATA;

/**
 * Ties this pointer type to the structure class whose SIZEOF and offset constants every method
 * below uses.
 */
@GeneratedPointerClass(structureClass=J9TenantNativeData.class)
public class J9TenantNativeDataPointer extends StructurePointer {

	/**
	 * Shared instance for address 0; cast returns this same object for zero, so callers can test
	 * for a null structure by comparing with NULL.
	 */
	public static final J9TenantNativeDataPointer NULL = new J9TenantNativeDataPointer(0);
	
	private static final boolean CACHE_FIELDS = false;
	private static final boolean CACHE_CLASS = false;
	
	/**
	 * Kept protected so that outside code goes through cast, which keeps address 0 mapped to the
	 * NULL instance.
	 */
	protected J9TenantNativeDataPointer(long address) {
		super(address);
	}
	
	/**
	 * Only the other pointer's address is used, so any structure pointer can be reinterpreted as
	 * this type without checking what actually lies at that address.
	 */
	public static J9TenantNativeDataPointer cast(AbstractPointer structure) {
		return cast(structure.getAddress());
	}

	public static J9TenantNativeDataPointer cast(UDATA udata) {
		return cast(udata.longValue());
	}
	
	/**
	 * This is the single place where zero is special-cased; every other address, even an unaligned
	 * one, is wrapped as is.
	 */
	public static J9TenantNativeDataPointer cast(long address) {
		if (0 == address) {
			return NULL;
		}
		return new J9TenantNativeDataPointer(address);
	}
	
	@Override
	public J9TenantNativeDataPointer add(long count) {
		// Scales count by SIZEOF, like C pointer arithmetic: if SIZEOF were 80, add(2) from 0x1000
		// gives 0x1000 + 160 = 0x10A0. A negative count steps backward, and a result of 0 becomes
		// NULL.
		return cast(address + (J9TenantNativeData.SIZEOF * count));
	}

	public J9TenantNativeDataPointer add(Scalar count) {
		return add(count.longValue());
	}

	@Override
	public J9TenantNativeDataPointer addOffset(long offset) {
		// Moves by raw bytes with no scaling, so addOffset(8) from 0x1000 gives 0x1008 no matter
		// how large the structure is.
		return cast(address + offset);
	}

	public J9TenantNativeDataPointer addOffset(Scalar offset) {
		return addOffset(offset.longValue());
	}
	
	@Override
	public J9TenantNativeDataPointer sub(long count) {
		// Mirror of add: the address drops by count whole structures, so sub(1) followed by add(1)
		// returns to the same address.
		return cast(address - (J9TenantNativeData.SIZEOF * count));
	}

	public J9TenantNativeDataPointer sub(Scalar count) {
		return sub(count.longValue());
	}

	@Override
	public J9TenantNativeDataPointer subOffset(long offset) {
		// Byte-level mirror of addOffset; the offset is not scaled by SIZEOF.
		return cast(address - offset);
	}

	public J9TenantNativeDataPointer subOffset(Scalar offset) {
		return subOffset(offset.longValue());
	}
	
	@Override
	public J9TenantNativeDataPointer untag(long mask) {
		// Clears every bit that is set in mask, so 0x1007 with mask 7 becomes 0x1000; the other
		// bits are kept.
		return cast(address & ~mask);
	}

	@Override
	public J9TenantNativeDataPointer untag() {
		// The mask is UDATA.SIZEOF - 1, so with an 8-byte UDATA it is 7. The address is therefore
		// rounded down to a word boundary, which removes flag bits stored in the low bits.
		return untag(UDATA.SIZEOF - 1);
	}

	@Override
	protected long sizeOfBaseType() {
		// Reports the size of one structure, which is the same step that add and sub use here.
		return J9TenantNativeData.SIZEOF;
	}


	/**
	 * Reads the pointer-sized word stored in this field and wraps it untyped; nothing at the
	 * target address is read.
	 */
	@GeneratedFieldAccessor(offsetFieldName="_allocationContextOffset_", declaredType="void*")
	public VoidPointer allocationContext() throws CorruptDataException {
		return VoidPointer.cast(getPointerAtOffset(J9TenantNativeData._allocationContextOffset_));
	}

	/**
	 * Like every EA method here, this adds the field offset to this pointer's address without
	 * reading memory. It throws NullPointerDereference for a zero base, since an offset from
	 * address 0 would point at no real structure.
	 */
	public PointerPointer allocationContextEA() throws CorruptDataException {
		if (0 == address) throw new NullPointerDereference();
		return PointerPointer.cast(address + J9TenantNativeData._allocationContextOffset_);
	}

	@GeneratedFieldAccessor(offsetFieldName="_externalProcessPidUTF8Offset_", declaredType="struct J9UTF8*")
	public J9UTF8Pointer externalProcessPidUTF8() throws CorruptDataException {
		// The stored address is loaded first and then typed as a J9UTF8 pointer; the string data
		// itself is not read here.
		long pointer = getPointerAtOffset(J9TenantNativeData._externalProcessPidUTF8Offset_);
		return J9UTF8Pointer.cast(pointer);
	}

	public PointerPointer externalProcessPidUTF8EA() throws CorruptDataException {
		if (0 == address) throw new NullPointerDereference();
		return PointerPointer.cast(address + J9TenantNativeData._externalProcessPidUTF8Offset_);
	}

	@GeneratedFieldAccessor(offsetFieldName="_idUTF8Offset_", declaredType="struct J9UTF8*")
	public J9UTF8Pointer idUTF8() throws CorruptDataException {
		long pointer = getPointerAtOffset(J9TenantNativeData._idUTF8Offset_);
		return J9UTF8Pointer.cast(pointer);
	}

	public PointerPointer idUTF8EA() throws CorruptDataException {
		if (0 == address) throw new NullPointerDereference();
		return PointerPointer.cast(address + J9TenantNativeData._idUTF8Offset_);
	}

	@GeneratedFieldAccessor(offsetFieldName="_launcherSocketOffset_", declaredType="IDATA")
	public IDATA launcherSocket() throws CorruptDataException {
		// Unlike the other fields, this one holds a signed word-sized integer rather than an
		// address. So the value is wrapped directly in IDATA, and its EA form is an IDATAPointer.
		return new IDATA(getIDATAAtOffset(J9TenantNativeData._launcherSocketOffset_));
	}

	public IDATAPointer launcherSocketEA() throws CorruptDataException {
		if (0 == address) throw new NullPointerDereference();
		return IDATAPointer.cast(address + J9TenantNativeData._launcherSocketOffset_);
	}

	@GeneratedFieldAccessor(offsetFieldName="_monitorTableOffset_", declaredType="struct J9HashTable*")
	public J9HashTablePointer monitorTable() throws CorruptDataException {
		long pointer = getPointerAtOffset(J9TenantNativeData._monitorTableOffset_);
		return J9HashTablePointer.cast(pointer);
	}

	public PointerPointer monitorTableEA() throws CorruptDataException {
		if (0 == address) throw new NullPointerDereference();
		return PointerPointer.cast(address + J9TenantNativeData._monitorTableOffset_);
	}

	@GeneratedFieldAccessor(offsetFieldName="_nextOffset_", declaredType="struct J9TenantNativeData*")
	public J9TenantNativeDataPointer next() throws CorruptDataException {
		long pointer = getPointerAtOffset(J9TenantNativeData._nextOffset_);
		return cast(pointer);
	}

	public PointerPointer nextEA() throws CorruptDataException {
		if (0 == address) throw new NullPointerDereference();
		return PointerPointer.cast(address + J9TenantNativeData._nextOffset_);
	}

	/**
	 * Each of the five rcm mutex fields works the same way: it reads the stored monitor handle and
	 * types it as J9ThreadMonitorPointer. Its EA form gives the slot that holds the handle, not
	 * the monitor.
	 */
	@GeneratedFieldAccessor(offsetFieldName="_rcmCPUVirtualResourceContainerMutexOffset_", declaredType="j9thread_monitor_t")
	public J9ThreadMonitorPointer rcmCPUVirtualResourceContainerMutex() throws CorruptDataException {
		long pointer = getPointerAtOffset(J9TenantNativeData._rcmCPUVirtualResourceContainerMutexOffset_);
		return J9ThreadMonitorPointer.cast(pointer);
	}

	public PointerPointer rcmCPUVirtualResourceContainerMutexEA() throws CorruptDataException {
		if (0 == address) throw new NullPointerDereference();
		return PointerPointer.cast(address + J9TenantNativeData._rcmCPUVirtualResourceContainerMutexOffset_);
	}

	@GeneratedFieldAccessor(offsetFieldName="_rcmFileReadVirtualResourceContainerMutexOffset_", declaredType="j9thread_monitor_t")
	public J9ThreadMonitorPointer rcmFileReadVirtualResourceContainerMutex() throws CorruptDataException {
		long pointer = getPointerAtOffset(J9TenantNativeData._rcmFileReadVirtualResourceContainerMutexOffset_);
		return J9ThreadMonitorPointer.cast(pointer);
	}

	public PointerPointer rcmFileReadVirtualResourceContainerMutexEA() throws CorruptDataException {
		if (0 == address) throw new NullPointerDereference();
		return PointerPointer.cast(address + J9TenantNativeData._rcmFileReadVirtualResourceContainerMutexOffset_);
	}

	@GeneratedFieldAccessor(offsetFieldName="_rcmFileWriteVirtualResourceContainerMutexOffset_", declaredType="j9thread_monitor_t")
	public J9ThreadMonitorPointer rcmFileWriteVirtualResourceContainerMutex() throws CorruptDataException {
		long pointer = getPointerAtOffset(J9TenantNativeData._rcmFileWriteVirtualResourceContainerMutexOffset_);
		return J9ThreadMonitorPointer.cast(pointer);
	}

	public PointerPointer rcmFileWriteVirtualResourceContainerMutexEA() throws CorruptDataException {
		if (0 == address) throw new NullPointerDereference();
		return PointerPointer.cast(address + J9TenantNativeData._rcmFileWriteVirtualResourceContainerMutexOffset_);
	}

	@GeneratedFieldAccessor(offsetFieldName="_rcmSocketReadVirtualResourceContainerMutexOffset_", declaredType="j9thread_monitor_t")
	public J9ThreadMonitorPointer rcmSocketReadVirtualResourceContainerMutex() throws CorruptDataException {
		long pointer = getPointerAtOffset(J9TenantNativeData._rcmSocketReadVirtualResourceContainerMutexOffset_);
		return J9ThreadMonitorPointer.cast(pointer);
	}

	public PointerPointer rcmSocketReadVirtualResourceContainerMutexEA() throws CorruptDataException {
		if (0 == address) throw new NullPointerDereference();
		return PointerPointer.cast(address + J9TenantNativeData._rcmSocketReadVirtualResourceContainerMutexOffset_);
	}

	@GeneratedFieldAccessor(offsetFieldName="_rcmSocketWriteVirtualResourceContainerMutexOffset_", declaredType="j9thread_monitor_t")
	public J9ThreadMonitorPointer rcmSocketWriteVirtualResourceContainerMutex() throws CorruptDataException {
		long pointer = getPointerAtOffset(J9TenantNativeData._rcmSocketWriteVirtualResourceContainerMutexOffset_);
		return J9ThreadMonitorPointer.cast(pointer);
	}

	public PointerPointer rcmSocketWriteVirtualResourceContainerMutexEA() throws CorruptDataException {
		if (0 == address) throw new NullPointerDereference();
		return PointerPointer.cast(address + J9TenantNativeData._rcmSocketWriteVirtualResourceContainerMutexOffset_);
	}

	/**
	 * Read as an untyped VoidPointer like allocationContext, so a caller must cast it to the right
	 * type before reading through it.
	 */
	@GeneratedFieldAccessor(offsetFieldName="_tenantHandleMapOffset_", declaredType="void*")
	public VoidPointer tenantHandleMap() throws CorruptDataException {
		return VoidPointer.cast(getPointerAtOffset(J9TenantNativeData._tenantHandleMapOffset_));
	}

	public PointerPointer tenantHandleMapEA() throws CorruptDataException {
		if (0 == address) throw new NullPointerDereference();
		return PointerPointer.cast(address + J9TenantNativeData._tenantHandleMapOffset_);
	}

	@GeneratedFieldAccessor(offsetFieldName="_tenantWorkingDirectoryUTF8Offset_", declaredType="struct J9UTF8*")
	public J9UTF8Pointer tenantWorkingDirectoryUTF8() throws CorruptDataException {
		long pointer = getPointerAtOffset(J9TenantNativeData._tenantWorkingDirectoryUTF8Offset_);
		return J9UTF8Pointer.cast(pointer);
	}

	public PointerPointer tenantWorkingDirectoryUTF8EA() throws CorruptDataException {
		if (0 == address) throw new NullPointerDereference();
		return PointerPointer.cast(address + J9TenantNativeData._tenantWorkingDirectoryUTF8Offset_);
	}

	@GeneratedFieldAccessor(offsetFieldName="_unsafeDBBMemoryListHeadOffset_", declaredType="struct J9UnsafeMemoryBlock*")
	public J9UnsafeMemoryBlockPointer unsafeDBBMemoryListHead() throws CorruptDataException {
		long pointer = getPointerAtOffset(J9TenantNativeData._unsafeDBBMemoryListHeadOffset_);
		return J9UnsafeMemoryBlockPointer.cast(pointer);
	}

	public PointerPointer unsafeDBBMemoryListHeadEA() throws CorruptDataException {
		if (0 == address) throw new NullPointerDereference();
		return PointerPointer.cast(address + J9TenantNativeData._unsafeDBBMemoryListHeadOffset_);
	}

	@GeneratedFieldAccessor(offsetFieldName="_unsafeDBBMemoryTrackingMutexOffset_", declaredType="j9thread_monitor_t")
	public J9ThreadMonitorPointer unsafeDBBMemoryTrackingMutex() throws CorruptDataException {
		// Reads the monitor handle stored beside the list head above; like the other mutex
		// readers, it does not inspect the monitor itself.
		long pointer = getPointerAtOffset(J9TenantNativeData._unsafeDBBMemoryTrackingMutexOffset_);
		return J9ThreadMonitorPointer.cast(pointer);
	}

	/**
	 * Last EA method; like the others, it needs a nonzero base address and gives the address of
	 * the handle slot.
	 */
	public PointerPointer unsafeDBBMemoryTrackingMutexEA() throws CorruptDataException {
		if (0 == address) throw new NullPointerDereference();
		return PointerPointer.cast(address + J9TenantNativeData._unsafeDBBMemoryTrackingMutexOffset_);
	}

}
