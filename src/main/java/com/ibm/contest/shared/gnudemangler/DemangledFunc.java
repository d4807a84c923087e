/*
 * Holds the result of demangling one function and renders it as text. The package constructor
 * derives inSrc and isVirtualThunk from its arguments. The wrapper constructor copies a result and
 * marks it as a global initializer. getPresentation checks the global initializer case first, then
 * inSrc, then a constructor or destructor suffix, and otherwise a virtual thunk.
 */
package com.ibm.contest.shared.gnudemangler;

public class DemangledFunc {
	
	//when inSrc is true then basicSignature != null, and when ctrDtrType is non-null (and ctrDtrType.presentationSuffix member 
	// is non-null) then inSrc must be false.
	 
	public final boolean inSrc;
	public final CtrDtrType ctrDtrType;
	public final boolean isVirtualThunk;
	final String basicSignature;
	public final boolean isGlobalInit;
	
	public String getPresentation(){
		if( isGlobalInit )
			return new StringBuilder("GLOBAL INITIALIZER: ").append(basicSignature).toString();
		else if( inSrc ){
			assert( basicSignature != null );
			assert( ctrDtrType == null || ctrDtrType.presentationSuffix == null );
			return basicSignature;
		}else if( ctrDtrType != null ){
			assert( basicSignature != null );
			assert( ctrDtrType.presentationSuffix != null );
			// For example, "A::A()" with BASE_OBJECT_CTR renders as "A::A()#BASE_OBJ".
			return String.format("%s#%s",basicSignature,ctrDtrType.presentationSuffix);
		}else{
			assert( isVirtualThunk );
			return "#VIRTUAL THUNK";
		}
	}
	
	DemangledFunc(String signature, CtrDtrType ctrDtrType){
		assert( signature != null || ctrDtrType == null );
		this.ctrDtrType = ctrDtrType;
		this.basicSignature = signature;
		// A null signature marks a virtual thunk; COMPLETE_CTR has a null suffix, so it still
		// counts as inSrc.
		this.isVirtualThunk = (signature == null);
		this.inSrc = (signature != null) && (ctrDtrType == null || ctrDtrType.presentationSuffix == null);
		this.isGlobalInit = false;
	}
	
	//wraps a demangled function as a global initializer
	DemangledFunc(DemangledFunc basicFunc){
		assert( ! basicFunc.isVirtualThunk );
		this.ctrDtrType = basicFunc.ctrDtrType;
		this.basicSignature = basicFunc.basicSignature;
		this.isVirtualThunk = false;
		// inSrc is copied, but getPresentation takes the global-initializer branch before looking
		// at it.
		this.inSrc = basicFunc.inSrc;
		this.isGlobalInit = true;
	}
	
	public DemangledFunc(String signature){
		this.ctrDtrType = null;
		this.basicSignature = signature;
		this.isVirtualThunk = false;
		this.inSrc = true;
		this.isGlobalInit = false;
	}

}
