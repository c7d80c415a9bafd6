package fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessHashCodeComputation;

import java.util.ArrayList;

/**
 * Hash key built from a list of fields (e.g. latitude, longitude, depth),
 * each one kept as a zero-padded string in base 2 and base 10.
 * The binary form can be encoded in base 32 as non binary chars.
 */
public class HashKey {
   
	/**
	 * base_2 and base_10 are already zero-padded to the width of the field's max_value.
	 */
	private class Field{
    	public String base_2;
    	public String base_10;
    	public String name;
    	public Field(String b2, String b10, String nom){
    		this.base_2 = b2;
    		this.base_10 = b10;
    		this.name = nom;
    	}
    }
    
    //list containings hash fields
    private ArrayList<Field> m_key = new ArrayList<Field>();
    
    /**
     * add a latitude, longitude or depth to the key, with the max possible value to set size of the field
     * @param data must be allready converted to meters or degre
     * @param max_value max value possible for this data type
     * @param field_name name of the field
     * @throws Exception if the data needs more digits than max_value
     */
    public void add_data_and_field(long data, long max_value, String field_name) throws Exception{
    	
    	// Negative data gives a 64-char two's-complement string, so it is rejected for any
    	// non-negative max_value.
    	String str_bin = Long.toBinaryString(data);
    	String str_10 = Long.toString(data);
    	
    	// Widths come from max_value. For example, 180 needs 8 bits and 3 digits, so data 5
    	// becomes "00000101" and "005".
    	int field_size_max_bin = Long.toBinaryString(max_value).length();
    	int field_size_max_10 = Long.toString(max_value).length();
    	
    	int deltasize_bin = field_size_max_bin - str_bin.length();
    	int deltasize_10 = field_size_max_10 - str_10.length();
    	
    	// Only digit counts are compared, so data above max_value with the same widths passes. For
    	// example, 255 with max 180 fits 8 bits and 3 digits.
    	if(deltasize_bin >= 0 && deltasize_10 >= 0){
    	 
    		String zeros = new String("");
    		for(int i = 0; i < deltasize_bin; i++){
    			zeros += "0";
    		}
    		str_bin = zeros + str_bin;
    		
    		zeros = new String("");
    		for(int i = 0; i < deltasize_10; i++){
    			zeros += "0";
    		}
    		str_10 = zeros + str_10;
    		
    		m_key.add(new Field(str_bin,str_10, field_name));
    		
    	}else{
    		throw new Exception("field size smaller than data ("+field_name+")");
    	}
    	
    }
    
    
    /**
     * return hash string of the key after convertion in 32 base
     * @return the base 32 encoded key
     */
    public String get_code_32(){
    	
    	// An empty key gives "". Fields are read in the order they were added.
    	String key = new String();
    	
    	//note that we use the binary string (base 2) to convert it to base 32
    	String str = to_binary_string();
    	
    	//one letter for each group of 5 bits
    	StringBuilder letter = new StringBuilder();
       
    	//the chain is cut from the end in groups of 5 chars,
    	//the last group (at the start of the chain) may be shorter
    	int rang = str.length();
    	while(rang >= 0){
    		
    		//get a 5 char chain or the rest of the chain if its size < 5
    		String temp;
    		// Groups are cut from the right, so the leftmost group acts as if padded with leading
    		// zeros. For example, "1100101" splits into "11" and "00101", which gives "df".
    		if(rang-5 >= 0) temp = str.substring(rang-5,rang);
    		else if(rang > 0) temp = str.substring(0,rang);
    		else break;
    		
    			int k = Integer.parseInt(temp, 2);
    			if(k < 26){   //0 to 25 -> 'a' to 'z'
    				k = k + 97;
    			}else{
    				  
    				// For example, 26 + 24 = 50 is '2' and 31 + 24 = 55 is '7'. With 'a'..'z' this
    				// gives 32 distinct chars.
    				k = k + 24;//26 to 31 -> '2' to '7'
    				
    			}
    			
    		
        		
    		letter.append((char)k);
    		rang -= 5;
    	}
    
    	key += letter.reverse().toString();//add value concatenated to string allready present
    	
    	return (key); 
    }
    
    /**
     * return the encoded key, without binary conversion (inteded for
     * human reading)
     * @return the base 10 fields separated by "."
     */
    public String get_code_10(){
    	
    	// For example, fields "045" and "120" give "045.120".
    	String key = new String();
    	
    	for(int i = 0; i < m_key.size(); i++){
    		key += m_key.get(i).base_10; 
    		if(i+1 < m_key.size()) key += ".";//be sure to don't add the "." for the last element
    	}
    	
    	return key;
    }
    
    /**
     * the key without any fragmentation
     * @return the concatenated binary fields
     */
    public String to_binary_string(){
    	// There are no separators. The fixed field widths are what keep the fields recoverable
    	// from this string.
    	String str = new String();
    	
    	for(int i = 0; i < m_key.size(); i++){
    		str += m_key.get(i).base_2; 
    	}
    	
    	return str;
    }
    
    /**
     * same as to_binary_string but each field separated by "--",
     * it's just for understanding
     * @return the binary fields separated by "--"
     */
    public String to_fragmented_bin_str(){
    	String str = new String();
    	
    	for(int i = 0; i < m_key.size(); i++){
    		str += m_key.get(i).base_2;
    		if(i+1 < m_key.size()) str += "--";
    	}
    	
    	return (str); 
    }
    
    /** 
     * get info for debugging
     * @return a description of the key and its fields
     */
    public String get_info(){
    	String info = new String();
    	
    	String separator = "\n--------------------------------------------------------------------\n";
    	info += separator;
    	info += "Valeur actuelle de la cle : \n" + to_binary_string()
    		+ "\n" + to_fragmented_bin_str() + "\n" + get_code_10() + "\n" + get_code_32();
    	
    	int size = 0;
    	//show base 2 value
    	info += separator+"\nBase 2 : \n";
    	for(int i = 0; i < m_key.size(); i++){
    		info += m_key.get(i).name+" - [ "+ m_key.get(i).base_2+" ]" + " ( " + Integer.toString(m_key.get(i).base_2.length()) +" bits )\n";
    		size += (m_key.get(i).base_2).length(); 
    	}
    	info += "Total size : " + Integer.toString(size) +" bits";
    	
    	//show base 16 value
    	info += separator+"\nBase 16 : \n";
    	for(int i = 0; i < m_key.size(); i++){
    		// A stored field is at most 63 bits, since negative data is rejected, so parseLong
    		// cannot overflow.
    		long k = Long.parseLong(m_key.get(i).base_2, 2);
    		info += "[ "+ Long.toHexString(k) + " ] - "+ m_key.get(i).name+ "\n";
    	}
    	
    	//show base 10 value
    	info += separator+"\nBase 10 : \n";
    	for(int i = 0; i < m_key.size(); i++){
    		info += "[ "+ m_key.get(i).base_10 + " ] - "+ m_key.get(i).name+ "\n";
    	}

    	
    	info += separator;
    	return info;
    }

}
