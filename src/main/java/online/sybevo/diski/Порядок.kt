package online.sybevo.diski

/** Порядок сортировки списка файлов в панели. */
enum class Порядок(val подпись: String) {
    /**
     * Each constant carries its display label in подпись.
     */
    ИМЯ("По имени"), РАЗМЕР("По размеру"), ДАТА("По дате"), ТИП("По типу")
}
