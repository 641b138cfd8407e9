package com.velbevik.expense;

/**
 * The ZTRANSLATION.ZMODELTYPE of the expense reference rows whose names are translated.
 */
public enum TranslationModel {
    EXPENSE_CATEGORIES("expense_categories"),
    PAYMENT_METHOD("payment_modes");

    private final String name;

    TranslationModel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
