package com.fenvavio.etmetb.disassembler;

public class QualifiedFunctionName {

    private final String functionName;

    private final String fileName;

    private final int hashCode;

    public QualifiedFunctionName(String functionName, String fileName) {
        super();

        // Null names become empty strings, so equals and hashCode never see null. A null name and
        // "" therefore make the same key.
        if (functionName == null) {
            functionName = "";
        }

        if (fileName == null) {
            fileName = "";
        }

        this.functionName = functionName;
        this.fileName = fileName;
        // Both fields are final, so the hash is computed once here and hashCode only returns it.
        this.hashCode = generateHashCode();
    }

    /**
    * Check for key equality.
    * @param o Object to compare
    * @return  True iff key are equal, false otherwise
    */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof QualifiedFunctionName)) {
            return false;
        }

        final QualifiedFunctionName fN = (QualifiedFunctionName)o;

        // Objects are equal if function names and file names are the same.
        return  this.getFunctionName().equals(fN.getFunctionName()) &&
                this.getFileName().equals(fN.getFileName());
    }

    /**
    * Returns hash code for this record type.
    * @return Hash code value
    */
    private int generateHashCode() {
        int result = 17;
        // Order matters: swapping the function and file names generally changes the hash.
        result = 31 * result + this.getFunctionName().hashCode();
        result = 31 * result + this.getFileName().hashCode();

        return result;
    }

    /**
    * Returns hash code for this object.
    * @return Hash code value
    */
    @Override
    public int hashCode() {
        return hashCode;
    }

    public String getFunctionName() {
        return functionName;
    }

    public String getFileName() {
        return fileName;
    }

}
