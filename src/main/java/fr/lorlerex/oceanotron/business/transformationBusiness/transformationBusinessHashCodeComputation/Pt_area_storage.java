/*
 * Holds a pair of integer indices and estimates the point halfway between them.
 */
package fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessHashCodeComputation;

public class Pt_area_storage {

	protected int previous_index;
	protected int next_index;
	
	public int getPrevious_index() {
		return previous_index;
	}

	public int getNext_index() {
		return next_index;
	}
	
	public double get_estimate_middle_index(){
		// Dividing by 2.0 keeps the fraction: previous 3 and next 8 give 3 + 5/2.0 = 5.5, not 5.
		return this.previous_index + (this.next_index-this.previous_index)/2.0;
	}
	
	public Pt_area_storage(int prev, int next){
		previous_index = prev;
		next_index = next;
	}

}
