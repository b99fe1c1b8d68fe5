package com.brimeno.studentfit;

/**
 * Klasa obiektów tej klasy ma służyć do przechowywania danych uzytkownika. Posiada wiele pół które przechowują dane które zostały wprowadzone poprzez ankiete.
 */
class DataUser {


    //zapis stanu checkboxa
    private boolean bAgreeRun;
    /**
     * Both consent flags start false and change only through their setters.
     */
    private boolean bAgreeDataProcessing;

    //Zmienne danych uzytkownika
    private String sCountry;
    /**
     * String fields stay null until set; setters store values as given, with no trimming, empty
     * check or format check.
     */
    private String sSchool;
    private String sFaculty;
    private String sStudy;
    private int iYearOfStudy;
    //Zmienne danych personalnych uzytkownika
    private String sPesel;
    /**
     * Until setcSex is called this holds the zero char.
     */
    private char cSex;
    /**
     * Kept as text; no date parsing happens in this class.
     */
    private String sDateBorn;
    /**
     * Unset int fields read as 0, so a stored 0 cannot be told apart from a missing value.
     */
    private int iNumberIndex;
    private String sGroupCode;
    //Zmienne danych o pytaniach Ryzyko PAR-Q
    private int iQuestion1;
    /**
     * Answers are stored as plain ints with no range check.
     */
    private int iQuestion2;
    private int iQuestion3;
    private int iQuestion4;
    private int iQuestion5;
    //Zmienne danych o postawie studenta
    private int iBodyHeight;
    /**
     * Measurements are ints with no unit conversion or bounds check here.
     */
    private int iBodyWeight;
    private int iObwodPasa;
    private int iObwodTali;
    private int iObwodBioder;
    /**
     * Stored as entered; it is not derived from other fields in this class.
     */
    private int iHRMax;
    private int iFat;


    //metody funkcyjne dla zgód
    public void setbAgreeRun(boolean checkedb) {
        this.bAgreeRun = checkedb;
    }
    public void setbAgreeDataProcessing(boolean checkedc){
        this.bAgreeDataProcessing = checkedc;
    }

    public void setsCountry(String sCountry){
        this.sCountry = sCountry;
    }
    public void setsSchool(String sSchool){
        this.sSchool = sSchool;
    }
    public void setsFaculty(String sFaculty){
        this.sFaculty = sFaculty;
    }
    public void setsStudy(String sStudy){
        this.sStudy = sStudy;
    }
    public void setiYearOfStudy(int iYearOfStudy){
        this.iYearOfStudy = iYearOfStudy;
    }


    //Metoda funkcyjna do pola sPesel
    public void setsPesel(String sPesel) {

        // No length or checksum validation is done here.
        this.sPesel = sPesel;
    }

    //Metoda funkcyjna do pola cSex
    public void setcSex(char cSex) {

        this.cSex = cSex;
    }

    //Metoda funkcyjna do pola sDateBorn
    public void setsDateBorn(String sDateBorn) {

        this.sDateBorn = sDateBorn;
    }

    //Metoda funkcyjna do pola iNumberIndex
    public void setiNumberIndex(int iNumberIndex) {

        this.iNumberIndex = iNumberIndex;
    }

    //Metoda funkcyjna do pola sGroupCode
    public void setsGroupCode(String sGroupCode) {

        this.sGroupCode = sGroupCode;
    }


    //Metoda funkcyjna do pola iQuestion1
    public void setiQuestion1(int iQuestion1) {

        this.iQuestion1 = iQuestion1;
    }


    //Metoda funkcyjna do pola iQuestion2
    public void setiQuestion2(int iQuestion2) {

        this.iQuestion2 = iQuestion2;
    }


    //Metoda funkcyjna do pola iQuestion3
    public void setiQuestion3(int iQuestion3) {

        this.iQuestion3 = iQuestion3;
    }


    //Metoda funkcyjna do pola iQuestion4
    public void setiQuestion4(int iQuestion4) {

        this.iQuestion4 = iQuestion4;
    }

    //Metoda funkcyjna do pola iQuestion5
    public void setiQuestion5(int iQuestion5) {

        this.iQuestion5 = iQuestion5;
    }


    //Metoda funkcyjna do pola iBodyHeight
    public void setiBodyHeight(int iBodyHeight) {
        this.iBodyHeight = iBodyHeight;
    }

    //Metoda funkcyjna do pola iBodyWeight
    public void setiBodyWeight(int iBodyWeight) {
        this.iBodyWeight = iBodyWeight;
    }

    //Metoda funkcyjna do pola iObwodPasa
    public void setiObwodPasa(int iObwodPasa) {
        this.iObwodPasa = iObwodPasa;
    }

    //Metoda funkcyjna do pola iObwodTali
    public void setiObwodTali(int iObwodTali) {
        this.iObwodTali = iObwodTali;
    }

    //Metoda funkcyjna do pola iObwodBioder
    public void setiObwodBioder(int iObwodBioder) {
        this.iObwodBioder = iObwodBioder;
    }

    //Metoda funkcyjna do pola iHRMax
    public void setiHRMax(int iHRMax) {
        this.iHRMax = iHRMax;
    }

    //Metoda funkcyjna do pola iFat
    public void setiFat(int iFat) {
        this.iFat = iFat;
    }

    /**
     * Getters return the stored field itself; since String is immutable, callers cannot alter it
     * through the result.
     */
    public String getsCountry(){return sCountry;}

    /**
     * Boolean getters use the is prefix; the others use get plus the field name.
     */
    public boolean isbAgreeRun(){
        return bAgreeRun;
    }

    public boolean isbAgreeDataProcessing() {
        return bAgreeDataProcessing;
    }

    public String getsSchool(){return sSchool;}

    public String getsFaculty(){return sFaculty;}

    public String getsStudy(){return sStudy;}

    public int getiYearOfStudy(){return iYearOfStudy;}

    public String getsPesel() {

        return sPesel;
    }//Metoda funkcyjna z poziomu tego modułu klasy ma zwrócić zawartość pola sPesel
    public char getcSex() {

        return cSex;
    }//Metoda funkcyjna z poziomu tego modułu klasy ma zwrócić zawartość pola cSex
    public String getsDateBorn() {
        return sDateBorn;
    }//Metoda funkcyjna z poziomu tego modułu klasy ma zwrócić zawartość pola sDateBorn
    public int getiNumberIndex() {
        return iNumberIndex;
    }//Metoda funkcyjna z poziomu tego modułu klasy ma zwrócić zawartość pola iNumberIndex
    public String getsGroupCode() {
        return sGroupCode;
    }//Metoda funkcyjna z poziomu tego modułu klasy ma zwrócić zawartość pola sGroupCode
    public int getiQuestion1() {
        return iQuestion1;
    }//Metoda funkcyjna z poziomu tego modułu klasy ma zwrócić zawartość pola iQuestion1
    public int getiQuestion2() {
        return iQuestion2;
    }//Metoda funkcyjna z poziomu tego modułu klasy ma zwrócić zawartość pola iQuestion2
    public int getiQuestion3() {
        return iQuestion3;
    }//Metoda funkcyjna z poziomu tego modułu klasy ma zwrócić zawartość pola iQuestion3
    public int getiQuestion4() {
        return iQuestion4;
    }//Metoda funkcyjna z poziomu tego modułu klasy ma zwrócić zawartość pola iQuestion4
    public int getiQuestion5() {
        return iQuestion5;
    }//Metoda funkcyjna z poziomu tego modułu klasy ma zwrócić zawartość pola iQuestion5
    public int getiBodyHeight() {
        return iBodyHeight;
    }//Metoda funkcyjna z poziomu tego modułu klasy ma zwrócić zawartość pola iBodyHeight
    public int getiBodyWeight() {
        return iBodyWeight;
    }//Metoda funkcyjna z poziomu tego modułu klasy ma zwrócić zawartość pola iBodyWeight
    public int getiObwodPasa() {
        return iObwodPasa;
    }//Metoda funkcyjna z poziomu tego modułu klasy ma zwrócić zawartość pola iObwodPasa
    public int getiObwodTali() {
        return iObwodTali;
    }//Metoda funkcyjna z poziomu tego modułu klasy ma zwrócić zawartość pola iObwodTali
    public int getiObwodBioder() {
        return iObwodBioder;
    }//Metoda funkcyjna z poziomu tego modułu klasy ma zwrócić zawartość pola iObwodBioder
    public int getiHRMax() {
        return iHRMax;
    }//Metoda funkcyjna z poziomu tego modułu klasy ma zwrócić zawartość pola iHRMax
    public int getiFat() {
        return iFat;
    }//Metoda funkcyjna z poziomu tego modułu klasy ma zwrócić zawartość pola iFat


}
