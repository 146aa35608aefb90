/*
 * Describes the itemdiscount table, which holds per-item discount codes, validity dates, type,
 * quantity and amount plus the shared last_updated column, with create and drop SQL built when the
 * object is constructed.
 */
package com.miritix.ecommerce.utilities.database;

class ItemDiscount extends AppBaseColumns {

    private String name = "itemdiscount";
    private String[] column = new String[]{"id", "code_discount", "id_discount", "discount_date_start", "discount_date_end", "note", "type_discount", "quantity", "amount", columnUpdated};
    private String[] ddl = super.setDdl(name, column);

    protected String getName() {
        return name;
    }

    protected String[] getColumns() {
        return column;
    }

    /**
     * Index 0 is create and 1 is drop; anything beyond that yields null.
     */
    protected String getDDL(int type) {
        if (type < ddl.length) {
            return ddl[type];
        } else {
            return null;
        }
    }

}
