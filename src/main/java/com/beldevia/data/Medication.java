/*
 * Describes one medication entry by name, dosage, interval and an int type code. The code prints
 * it in a short and a long text form and compares entries by all four fields. The NON_MED type
 * prints only the name, and CHALLENGE_MED adds a challenge marker.
 */
package com.beldevia.data;

public class Medication {
	public final static int NON_CHALLENGE_MED = 0;
	public final static int CHALLENGE_MED = 1;
	public final static int NON_MED = 2;
    
    private Medication() {};
    public Medication(String name, double dosage, double interval, int type) {
        setName(name);
        setDosage(dosage);
        setInterval(interval);
        setType(type);
    }
    /**
     * Dosage and interval keep their default of 0.0 with this constructor, which suits the NON_MED
     * type, whose descriptions show only the name.
     */
    public Medication(String name, int type) {
        setName(name);
        setType(type);
    }
    
	  private String name;
    private double dosage;
  	private double interval;
    private int type;
    
    public void setType(int type) {
        this.type = type;
    }
    public int getType() {
        return type;
    }
    public void setDosage(double dosage) {
        this.dosage = dosage;
    }
    public double getDosage() {
        return dosage;
    }
    public void setInterval(double interval) {
        this.interval = interval;
    }
    public double getInterval() {
        return interval;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getName() {
        return name;
    }
    
    public String getDescription() {
        if (getType() == NON_MED) {
            return getName();
        }
        // For example, name "X", dosage 5, interval 2 and CHALLENGE_MED give "X: 5.0 @ 2.0
        // (Challenge)".
        return getName() + ": " + getDosage() + " @ " + getInterval() +
                ((getType() == CHALLENGE_MED) ? " (Challenge)" : "");
    }
    
    public String toString() {
        
        if (getType() == NON_MED) {
            return getName();
        }
        
        String str = "";
        
        if (getType() == CHALLENGE_MED) {
            str += "Challenge:";
        }
        
        // For example, dosage 5, interval 1 and CHALLENGE_MED give "Challenge:5.0mg dose of X
        // taken 1.0 hour before testing."
        str += getDosage() + "mg dose of " + getName() 
                + " taken " + getInterval() + " hour";
        // Only an interval of exactly 1 stays singular, so 0.5 or 2.5 both print "hours".
        if (getInterval() != 1)  {
            str += "s";
        }
        str += " before testing.";
        
        return str;
    }
    
    public boolean equals(Object o) {
        if (!(o instanceof Medication))
            return false;
        Medication m = (Medication)o;
        if (getName().equals(m.getName()) &&
                getInterval() == m.getInterval() &&
                getDosage() == m.getDosage() &&
                getType() == m.getType())
            return true;
        return false;
    }
    
    public int hashCode() {
        // Combines the same four fields that equals compares, so equal medications get equal hash
        // codes.
        return getName().hashCode() ^ new Double(getInterval()).hashCode()
        	^ new Double(getDosage()).hashCode() ^ getType();
    }
}
