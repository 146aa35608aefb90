/*
 * Describes the itemopname table, which stores item rows with units, serial and batch data, a
 * warehouse id, prices with their conversions and a quantity, and prepares its create and drop SQL
 * on construction.
 */
package com.miritix.ecommerce.utilities.database;

class ItemOpname extends AppBaseColumns {

    private String name = "itemopname";
    private String[] column = new String[]{"id", "name", "code",
            "unit_purchase", "unit_sale", "unit",
            "serial", "id_warehouse", "type",
            "inventory", "serial_number", "serial_length", "tax",
            "price_purchase", "conversion_purchase", "price_sale", "conversion_sale",
            "serial_date_start", "batch", "note_addition", "quantity", columnUpdated};
    private String[] ddl = super.setDdl(name, column);

    protected String getName() {
        return name;
    }

    protected String[] getColumns() {
        return column;
    }

    /**
     * Type values above 1 give null instead of a statement.
     */
    protected String getDDL(int type) {
        if (type < ddl.length) {
            return ddl[type];
        } else {
            return null;
        }
    }

}
