package com.daltavia.sprite.command;

enum DataType {
    SMSES("smses"), CALLLOGS("calllogs"), CONTACTS("contacts");

    private String label;

    private int count;
    private int num;

    DataType(String label) {
        this.label = label;

        this.num = 0;
        this.count = 0;
    }

    @Override
    public final String toString() {
        return this.label;
    }

    public final int getNum() {
        return num;
    }

    public final void setNum(int num) {
        this.num = num;
    }

    public final int getCount() {
        return count;
    }

    public final void setCount(int count) {
        this.count = count;
    }

}
