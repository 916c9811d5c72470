/*
 * Lets a user re-tag the first and last sign points of a stored multi-card record and then re-runs
 * card matching for that employee. When the form opens, `generateEntry` loads the record's rows
 * into the form grid. On "confirm", `validRequest` checks each edited row, using either the
 * fixed-shift or the off-shift rules. `reMatchCard` then writes a tag log per changed row, starts
 * matching over the affected days and closes the form. `beforeClosed` refreshes the calling view.
 */
package kd.wtc.wtpm.formplugin.cardmatch;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.wtc.wtbs.business.web.file.schedule.AttFileScheduleServiceImpl;
import kd.wtc.wtbs.common.enums.AttFileScheduleConfig;
import kd.wtc.wtbs.common.enums.signcard.PointTagEnum;
import kd.wtc.wtbs.common.model.attfile.AttFileScheduleQueryParam;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCInteDateUtil;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtpm.business.cardmatch.CardMatchHelper;
import kd.wtc.wtpm.business.cardmatch.SignCardService;
import kd.wtc.wtpm.constants.sign.CardMatchConstants;
import kd.wtc.wtpm.constants.sign.CardMatchKDString;

/**
 * Rows in the form's "entryentity" grid share one employee, attendance file and shift date, all
 * copied from the record's header, so later steps read them from row 0 only.
 */
public final class MultiCardEditPlugin extends HRCoreBaseBillEdit implements CardMatchConstants {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterBindData(e);
        // Clears any default grid rows before the stored record's rows are copied in;
        // `generateEntry` clears the grid again itself.
        getModel().deleteEntryData("entryentity");
        // The record id comes from the custom parameters of the opening view; if no record is
        // found for it, the grid stays empty.
        Long id = (Long) this.getView().getFormShowParameter().getCustomParam("id");
        generateEntry(id);

    }

    /**
     * 生成分录
     *
     * @param id 多次刷卡记录id
     */
    private void generateEntry(Long id) {
        // Loads the whole "wtpm_multicard" record, header plus its "entryentity" rows, in one
        // call.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtpm_multicard");
        DynamicObject data = helper.loadSingle(id);
        // A missing record leaves the form with no rows rather than failing here.
        if (HRObjectUtils.isEmpty(data)) {
            return;
        }
        DynamicObjectCollection multiCardEntry = data.getDynamicObjectCollection("entryentity");
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.deleteEntryData("entryentity");
        DynamicObjectCollection entry = model.getEntryEntity("entryentity");
        for (DynamicObject multiCard : multiCardEntry) {
            DynamicObject row = new DynamicObject(entry.getDynamicObjectType());
            // Position is found by `indexOf` on the stored collection, so a record with one row
            // yields a single grid row that counts as both first and last.
            boolean isFirst = multiCardEntry.indexOf(multiCard) == 0;
            boolean isLast = multiCardEntry.indexOf(multiCard) == multiCardEntry.size() - 1;
            // Only the first and last stored rows are copied; any middle rows are dropped, so a
            // record with five rows gives a two-row grid.
            if (isFirst || isLast) {
                row.set("employee", data.getDynamicObject("employee"));
                row.set("shift", data.getDynamicObject("shift"));
                row.set("shiftdate", data.getDate("shiftdate"));
                row.set("signpoint", multiCard.getDate("effectivepoint"));
                row.set("multipointutc", multiCard.getDate("multipointutc"));
                // Time zone and device are stored as ids, not as objects; `savePointTagLog` later
                // reads them back with `getLong`.
                row.set("timezone", multiCard.getLong("timezone.id"));
                // The current tag goes to "oldpointtag", so the user's edit in "pointtag" can be
                // compared with it during validation and rematching.
                row.set("oldpointtag", multiCard.getString("pointtag"));
                row.set("accesstag", multiCard.getString("accesstag"));
                row.set("source", multiCard.getDynamicObject("source"));
                row.set("device", multiCard.getLong("device.id"));
                row.set("attfile", data.getDynamicObject("attfile"));
                row.set("attcard", data.getString("attcard"));
                row.set("org", data.getDynamicObject("org"));
                row.set("mustpoint", multiCard.getDate("mustpoint"));
                row.set("applyreason", multiCard.getDynamicObject("applyreason"));
                entry.add(row);
            }
        }
    }

    /**
     * Reacts only after the "confirm" operation has run; all other operation keys are ignored.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String key = args.getOperateKey();
        if (HRStringUtils.equals("confirm", key)) {
            DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
            // A non-empty message stops the save: it is shown as a tip and the form stays open so
            // the user can correct the tags.
            String message = validRequest(entry);
            if (HRStringUtils.isNotEmpty(message)) {
                getView().showTipNotification(message);
                return;
            }

            // Reached only when every edited row passed validation; this writes the logs, starts
            // matching and closes the view.
            reMatchCard(entry);
        }
    }

    /**
     * 校验规则，不通过提示不允许操作；通过则可以继续
     *
     * @param entry 分录集合
     * @return 错误信息
     */
    private String validRequest(DynamicObjectCollection entry) {
        // The employee, file business id and shift date are taken from row 0 and used for every
        // row, since `generateEntry` set them all from the same header.
        Long employeeId = entry.get(0).getLong("employee.id");
        Long attFileBoId = entry.get(0).getLong("attfile.boid");
        Date shiftDate = entry.get(0).getDate("shiftdate");
        AttFileScheduleQueryParam param = new AttFileScheduleQueryParam();
        param.setBoId(attFileBoId);
        param.setStartDate(shiftDate);
        param.setEndDate(shiftDate);
        param.setLoad(Boolean.TRUE);
        // Asks for the file's time-zone schedule for exactly one day, the shift date. The result
        // map is keyed by file business id.
        Map<Long, List<DynamicObject>> timeZoneMap =
                AttFileScheduleServiceImpl.getInstance().queryAttFileSchedule(AttFileScheduleConfig.TZ, param);

        // 先判断有没有时区，如果没有，直接报错
        List<DynamicObject> timeZoneList = timeZoneMap.get(attFileBoId);
        // With no time zone on the shift date, validation stops at once with a tip naming that
        // date.
        if (CollectionUtils.isEmpty(timeZoneList)) {
            return CardMatchKDString.notTimeZoneTips(WTCDateUtils.toLocalDate(shiftDate).toString());
        }

        // 拿到这天的时差
        int timeDiff = timeZoneList.get(0).getInt("tz.timedif");

        // Returns the first failing row's message; later rows are not checked once one fails.
        for (DynamicObject row : entry) {
            String oldPointTag = row.getString("oldpointtag");
            String pointTag = row.getString("pointtag");
            Date signPoint = row.getDate("signpoint");
            Date multiPointUtc = row.getDate("multipointutc");
            boolean isFirst = entry.indexOf(row) == 0;
            // A row with no sign point or no new tag is skipped, so leaving a row's tag empty
            // exempts it from all checks.
            if (null == signPoint || HRStringUtils.isEmpty(pointTag)) {
                continue;
            }
            // The sign point is formatted for the message; a row whose new tag equals its old tag
            // is treated as an error rather than skipped.
            String signPointStr = WTCInteDateUtil.formatBySysTzAndUserFmt(signPoint);

            // 0.刷卡点标签未改变
            if (HRStringUtils.equals(oldPointTag, pointTag)) {
                return CardMatchKDString.signPointChangeTips(signPointStr);
            }

            // The frozen-file check uses the employee id, while the file checks below also pass
            // the file business id.
            Date currentDate = row.getDate("shiftdate");
            // 2.该人某天考勤档案存在有冻结状态
            String frozenMsg = CardMatchHelper.isFrozenAttFile(currentDate, employeeId);
            if (HRStringUtils.isNotEmpty(frozenMsg)) {
                return frozenMsg;
            }

            // 有应刷时间按非离岗班次校验，否则按离岗班次校验
            Date mustPoint = row.getDate("mustpoint");
            // The branch depends on the row's must-sign time: with one, the fixed-shift rules
            // apply; without one, the off-shift rules apply, which also look at the other row.
            String errMsg;
            if (null != mustPoint) {
                errMsg = validNotOffShift(mustPoint, timeDiff, multiPointUtc, isFirst, row, employeeId, attFileBoId);
            } else {
                errMsg = validOffShift(entry, isFirst, row, employeeId, attFileBoId);
            }

            if (HRStringUtils.isNotEmpty(errMsg)) {
                return errMsg;
            }

        }

        return null;
    }

    /**
     * 校验非离岗班次的循环卡
     *
     * @param mustPoint      应刷时间（方法内转成utc）
     * @param timeDiff       时差
     * @param multiPointUtc  刷卡点UTC时间
     * @param isFirst        是否是第一条
     * @param row            每行数据
     * @param employeeId     人员ID
     * @param attFileBoId    考勤档案ID
     * @return 错误信息
     */
    private String validNotOffShift(Date mustPoint, int timeDiff, Date multiPointUtc,
                                    boolean isFirst, DynamicObject row, Long employeeId, Long attFileBoId) {
        // Turns the local must-sign time into UTC by subtracting the day's offset in hours. With a
        // must point of 09:00 and an offset of 8, the UTC bound is 01:00.
        LocalDateTime mustDateUtc = WTCDateUtils.toLocalDateTime(mustPoint).minusHours(timeDiff);
        Date mustPointUtc = WTCDateUtils.toDate(mustDateUtc);

        // 第一条刷卡不能晚于应刷时间（utc），其余刷卡不能早于应刷时间（utc）
        if (null != multiPointUtc && isFirst && multiPointUtc.after(mustPointUtc)) {
            // The first row's UTC punch may not be later than the must point. For example, a 02:00
            // UTC punch against a 01:00 bound fails here.
            return CardMatchKDString.pointTagFirstTips();
        }
        if (null != multiPointUtc && !isFirst && multiPointUtc.before(mustPointUtc)) {
            // Every row after the first must have its UTC punch at or after the must point; a
            // missing UTC punch skips both time checks.
            return CardMatchKDString.pointTagLastTips();
        }

        Date currentDate = row.getDate("shiftdate");
        String oldPointTag = row.getString("oldpointtag");
        String pointTag = row.getString("pointtag");
        Date signPoint = row.getDate("signpoint");

        // 第一条取应刷日期前一天，其余取后一天
        Date manualDate = isFirst ? WTCDateUtils.getCustomDate(currentDate, -1) : WTCDateUtils.getCustomDate(currentDate, 1);

        // 校验标签是否可修改
        String tagMsg = CardMatchHelper.isLegalTag(isFirst, oldPointTag, pointTag, signPoint);
        // Whether the tag change itself is allowed is checked before the file and shift checks for
        // the target day.
        if (HRStringUtils.isNotEmpty(tagMsg)) {
            return tagMsg;
        }

        // 校验匹配日期的考勤档案
        String attFileMsg = CardMatchHelper.isLegalAttFile(manualDate, employeeId, attFileBoId);
        // The file must be valid on the target day, then the shift on that same day; the first
        // failing check's message is returned.
        if (HRStringUtils.isNotEmpty(attFileMsg)) {
            return attFileMsg;
        }
        // 校验匹配日期的班次
        String shiftMsg = CardMatchHelper.isLegalShift(manualDate, attFileBoId);
        if (HRStringUtils.isNotEmpty(shiftMsg)) {
            return shiftMsg;
        }

        return null;
    }

    /**
     * 校验离岗班次的循环卡
     *
     * @param entry       分录
     * @param isFirst     是否是第一条
     * @param row         每行数据
     * @param employeeId  人员ID
     * @param attFileBoId 考勤档案ID
     * @return 错误信息
     */
    private String validOffShift(DynamicObjectCollection entry, boolean isFirst, DynamicObject row, Long employeeId,
                                 Long attFileBoId) {
        // Unlike the fixed-shift path, the target day here is derived from the old and new tags,
        // not from the row's position.
        Date currentDate = row.getDate("shiftdate");
        String oldPointTag = row.getString("oldpointtag");
        String pointTag = row.getString("pointtag");
        Date signPoint = row.getDate("signpoint");
        String dateString = WTCInteDateUtil.formatBySysTzAndUserFmt(signPoint);

        // 按第一条/最后一条校验标签，并得出是否存在上班卡、下班卡
        boolean onSign = false;
        // Both flags start false and are only ever set to true by the map-returning overload; they
        // are passed in and read back through its map.
        boolean offSign = false;
        // This is the overload with `isFirst` and the entry as parameters; it returns the error
        // text plus the updated `onSign` and `offSign`.
        Map<String, Object> tagMap = validOffShiftTag(isFirst, entry, oldPointTag, pointTag, onSign, offSign);
        String errMsg = (String) tagMap.get("errMsg");
        if (HRStringUtils.isNotEmpty(errMsg)) {
            return errMsg;
        }
        // The flags are unboxed from the map; the overload always puts both keys, so the casts
        // never see null.
        onSign = (boolean) tagMap.get("onSign");
        offSign = (boolean) tagMap.get("offSign");
        // 按已有上下班卡的情况限制可改成的标签
        errMsg = validOffShiftTag(onSign, offSign, oldPointTag, pointTag, dateString);
        // This second overload, with five parameters, limits the allowed new tag according to
        // which of the clock-in and clock-out cards exist.
        if (HRStringUtils.isNotEmpty(errMsg)) {
            return errMsg;
        }

        // 按标签变化取匹配日期
        Date manualDate = getShiftManualDate(currentDate, oldPointTag, pointTag);

        // 校验匹配日期的考勤档案
        String attFileMsg = CardMatchHelper.isLegalAttFile(manualDate, employeeId, attFileBoId);
        if (HRStringUtils.isNotEmpty(attFileMsg)) {
            return attFileMsg;
        }
        // 校验匹配日期的班次
        String shiftMsg = CardMatchHelper.isLegalShift(manualDate, attFileBoId);
        if (HRStringUtils.isNotEmpty(shiftMsg)) {
            return shiftMsg;
        }

        return null;
    }

    /**
     * 按已有上下班卡的情况校验标签
     *
     * @param onSign      存在上班卡 boolean
     * @param offSign     存在下班卡 boolean
     * @param oldPointTag 原刷卡标签
     * @param pointTag    新刷卡标签
     * @param dateString  刷卡点时间字符串
     * @return 错误提示字符串
     */
    private String validOffShiftTag(boolean onSign, boolean offSign, String oldPointTag, String pointTag, String dateString) {
        // Groups the old tag's auto and manual variants together, so a rule applies whether the
        // old tag was set automatically or by hand.
        boolean isCurrent = PointTagEnum.AUTO_CURRENT.getCode().equals(oldPointTag)
                || PointTagEnum.MANUAL_CURRENT.getCode().equals(oldPointTag);
        boolean isPrevious = PointTagEnum.AUTO_PREVIOUS.getCode().equals(oldPointTag)
                || PointTagEnum.MANUAL_PREVIOUS.getCode().equals(oldPointTag);
        boolean isNext = PointTagEnum.AUTO_NEXT.getCode().equals(oldPointTag)
                || PointTagEnum.MANUAL_NEXT.getCode().equals(oldPointTag);
        // The six rules are checked in order and the first match returns. For example, when only a
        // clock-in card exists and the old tag is "current", any new tag other than
        // `MANUAL_PREVIOUS` is rejected.
        if (onSign && !offSign && isCurrent
                && !PointTagEnum.MANUAL_PREVIOUS.getCode().equals(pointTag)) {
            String msg = ResManager.loadKDString("只可改为前一个班次下班卡。", "MultiCardEditPlugin_0", "wtc-wtpm-formplugin");
            return dateString + msg;
        }
        if (onSign && !offSign && isNext
                && !PointTagEnum.MANUAL_CURRENT.getCode().equals(pointTag)) {
            String msg = ResManager.loadKDString("只可改为当天班次下班卡。", "MultiCardEditPlugin_1", "wtc-wtpm-formplugin");
            return dateString + msg;
        }
        if (offSign && !onSign && isCurrent
                && !PointTagEnum.MANUAL_NEXT.getCode().equals(pointTag)) {
            String msg = ResManager.loadKDString("只可改为后一个班次上班卡。", "MultiCardEditPlugin_2", "wtc-wtpm-formplugin");
            return dateString + msg;
        }
        if (offSign && !onSign && isPrevious
                && !PointTagEnum.MANUAL_CURRENT.getCode().equals(pointTag)) {
            String msg = ResManager.loadKDString("只可改为当天班次上班卡。", "MultiCardEditPlugin_3", "wtc-wtpm-formplugin");
            return dateString + msg;
        }
        if (offSign && onSign && isNext
                && !PointTagEnum.MANUAL_CURRENT.getCode().equals(pointTag)) {
            String msg = ResManager.loadKDString("只可改为当天班次上班卡。", "MultiCardEditPlugin_4", "wtc-wtpm-formplugin");
            return dateString + msg;
        }
        if (offSign && onSign && isPrevious
                && !PointTagEnum.MANUAL_CURRENT.getCode().equals(pointTag)) {
            String msg = ResManager.loadKDString("只可改为当天班次上班卡。", "MultiCardEditPlugin_5", "wtc-wtpm-formplugin");
            return dateString + msg;
        }

        // Combinations not listed, such as a clock-in only with an old "previous" tag, pass
        // without a message.
        return null;
    }

    /**
     * 按第一条/最后一条分录校验标签，并得出是否存在上班卡、下班卡
     *
     * @param isFirst     是否循环卡第一行分录 boolean
     * @param entry       多次刷卡分录行
     * @param oldPointTag 原刷卡标签
     * @param pointTag    新刷卡标签
     * @param onSign      存在上班卡 boolean
     * @param offSign     存在下班卡 boolean
     * @return 含错误提示（errMsg）、onSign、offSign 的结果
     */
    private Map<String, Object> validOffShiftTag(boolean isFirst, DynamicObjectCollection entry,
                                                 String oldPointTag, String pointTag, boolean onSign, boolean offSign) {
        // The map always holds exactly three keys: "errMsg", which may be null, "onSign" and
        // "offSign".
        Map<String, Object> map = new HashMap<>(4);
        String errMsg = null;

        boolean isCurrent = PointTagEnum.AUTO_CURRENT.getCode().equals(oldPointTag)
                || PointTagEnum.MANUAL_CURRENT.getCode().equals(oldPointTag);
        boolean isPrevious = PointTagEnum.AUTO_PREVIOUS.getCode().equals(oldPointTag)
                || PointTagEnum.MANUAL_PREVIOUS.getCode().equals(oldPointTag);
        // The first row counts as the clock-in card. If the other row has no sign point, the first
        // row also counts as the clock-out card.
        if (isFirst) {
            onSign = true;
            // Index `size()-1` is the other grid row; in a one-row grid it is the same row, whose
            // sign point is known to be non-null here.
            Date lastSignPoint = entry.get(entry.size() - 1).getDate("signpoint");
            if (null != lastSignPoint) {
                if (isCurrent
                        && PointTagEnum.MANUAL_NEXT.getCode().equals(pointTag)) {
                    // 有上下班卡时，第一条刷卡不能由当天班次改为后一个班次上班卡
                    errMsg = CardMatchKDString.tagOnToNextOnTips();
                }
                // Both checks are run in turn; since the old tag cannot be both "current" and
                // "previous", at most one of them sets the message.
                if (isPrevious
                        && PointTagEnum.MANUAL_CURRENT.getCode().equals(pointTag)) {
                    // 有上下班卡时，第一条刷卡不能由前一个班次下班卡改为当天班次
                    errMsg = CardMatchKDString.tagOnToNextOn2Tips();
                }
            } else {
                // With no sign point on the last row, the first row alone stands for both cards,
                // so both flags end true.
                offSign = true;
            }

        } else { // 最后一条
            // Any row other than row 0 is treated as the last row and counts as the clock-out
            // card.
            offSign = true;
            Date firstSignPoint = entry.get(0).getDate("signpoint");
            if (null != firstSignPoint) {
                // 有上下班卡时，最后一条刷卡不能由当天班次改为前一个班次下班卡
                if (isCurrent
                        && PointTagEnum.MANUAL_PREVIOUS.getCode().equals(pointTag)) {
                    errMsg = CardMatchKDString.tagOffToPreOffTips();
                }
            } else {
                // With no sign point on the first row, the last row stands for both cards, so both
                // flags end true.
                onSign = true;
            }
        }

        // The flags are returned through the map because Java passes the boolean parameters by
        // value.
        map.put("errMsg", errMsg);
        map.put("onSign", onSign);
        map.put("offSign", offSign);

        return map;
    }

    /**
     * 获取离岗班次手动匹配的日期
     *
     * @param currentDate 应刷日期
     * @param oldPointTag 原刷卡标签
     * @param pointTag    新刷卡标签
     * @return 手动匹配日期
     */
    private Date getShiftManualDate(Date currentDate, String oldPointTag, String pointTag) {
        // Moves the target day by one for four tag changes only; every other old-to-new pair keeps
        // the shift date.
        Date manualDate;
        // From "current" to previous-shift clock-out targets the day before. On day D, the punch
        // is matched on D-1.
        if ((PointTagEnum.AUTO_CURRENT.getCode().equals(oldPointTag)
                || PointTagEnum.MANUAL_CURRENT.getCode().equals(oldPointTag)) && PointTagEnum.MANUAL_PREVIOUS.getCode().equals(pointTag)) {
            // 当天班次--->前一个班次下班卡，取前一天
            manualDate = WTCDateUtils.getCustomDate(currentDate, -1);
        } else if ((PointTagEnum.AUTO_CURRENT.getCode().equals(oldPointTag)
                || PointTagEnum.MANUAL_CURRENT.getCode().equals(oldPointTag)) && PointTagEnum.MANUAL_NEXT.getCode().equals(pointTag)) {
            // 当天班次--->后一个班次上班卡，取后一天
            manualDate = WTCDateUtils.getCustomDate(currentDate, 1);
        } else if ((PointTagEnum.AUTO_PREVIOUS.getCode().equals(oldPointTag)
                || PointTagEnum.MANUAL_PREVIOUS.getCode().equals(oldPointTag)) && PointTagEnum.MANUAL_CURRENT.getCode().equals(pointTag)) {
            // 前一个班次下班卡--->当天班次，取后一天
            manualDate = WTCDateUtils.getCustomDate(currentDate, 1);
        } else if ((PointTagEnum.AUTO_NEXT.getCode().equals(oldPointTag)
                || PointTagEnum.MANUAL_NEXT.getCode().equals(oldPointTag)) && PointTagEnum.MANUAL_CURRENT.getCode().equals(pointTag)) {
            // 后一个班次上班卡--->当天班次，取前一天
            manualDate = WTCDateUtils.getCustomDate(currentDate, -1);
        } else {
            // 其他情况都用应刷日期
            manualDate = currentDate;
        }

        // `reMatchCard` uses this same result both to widen the matching window and to choose the
        // log's vesting date.
        return manualDate;
    }

    /**
     * 编辑循环卡
     *
     * @param entry 分录集合
     */
    private void reMatchCard(DynamicObjectCollection entry) {
        // Becomes true once at least one row is logged; without such a row no matching task is
        // started, but the form still closes.
        boolean legal = false;
        Date currentDate = entry.get(0).getDate("shiftdate");
        // The shift date is turned into a `LocalDate` in the JVM's default zone and used as the
        // original vesting day when old logs are deleted.
        LocalDate localDate = currentDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        long employeeId = entry.get(0).getLong("employee.id");
        long attFileId = entry.get(0).getLong("attfile.id");

        Date taskStart = currentDate;
        Date taskEnd = currentDate;

        // The log entity's metadata is fetched once and shared by every log object built in the
        // loop.
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("wtpm_pointtaglog");

        for (DynamicObject row : entry) {
            String oldPointTag = row.getString("oldpointtag");
            String pointTag = row.getString("pointtag");
            // Rows with no new tag or an unchanged tag are skipped; validation has already
            // rejected unchanged tags on rows that have a sign point.
            if (HRStringUtils.isEmpty(pointTag) || HRStringUtils.equals(oldPointTag, pointTag)) {
                continue;
            }
            if (null != row.getDate("signpoint")) {
                // Always uses the tag-based target day, even for rows that validation checked
                // under the fixed-shift rules with their position-based day.
                Date manualDate = getShiftManualDate(currentDate, oldPointTag, pointTag);
                // Widens the matching window: a row targeting D-1 moves the start to D-1 and one
                // targeting D+1 moves the end to D+1. With both kinds, the window is D-1 to D+1.
                if (manualDate.before(currentDate)) {
                    taskStart = manualDate;
                }
                if (manualDate.after(currentDate)) {
                    taskEnd = manualDate;
                }
                LocalDate manualLocal = WTCDateUtils.toLocalDate(manualDate);
                // The last argument marks whether the target day is earlier than the shift date;
                // it decides the log's work tag and which older logs are removed.
                savePointTagLog(localDate, manualLocal, employeeId, row, manualDate.before(currentDate), mainEntityType);
                legal = true;
            }
        }

        if (legal) {
            SignCardService service = new SignCardService();
            List<Long> employeeIds = Lists.newArrayList(employeeId);
            List<Long> attFileIds = Lists.newArrayList(attFileId);
            // Matching runs once for a single employee and attendance file over the widened
            // window, after all logs are saved.
            service.startMatch(taskStart, taskEnd, employeeIds, attFileIds, 1);
        }

        // The view closes whether or not matching was started; closing triggers `beforeClosed`,
        // which refreshes the parent view.
        getView().close();
    }

    /**
     * 保存刷卡点标签变更日志表
     *
     * @param currentDay       应刷日期
     * @param manualDay        匹配日期
     * @param employeeId       人员ID
     * @param row              每行数据
     * @param isPreDate        匹配日期是否在应刷日期之前
     * @param mainEntityType   实体信息
     */
    private void savePointTagLog(LocalDate currentDay, LocalDate manualDay, long employeeId, DynamicObject row,
                                 boolean isPreDate, MainEntityType mainEntityType) {

        // Saves one log per changed sign point, first removing older logs that would clash with
        // it.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wtpm_pointtaglog");
        DynamicObject pointtaglog = new DynamicObject(mainEntityType);
        pointtaglog.set("creator", RequestContext.get().getCurrUserId());
        pointtaglog.set("createtime", new Date());
        pointtaglog.set("org", RequestContext.get().getOrgId());
        // The vesting date is the start of the target day, not of the shift date.
        pointtaglog.set("vestingdate", WTCDateUtils.toDate(manualDay.atStartOfDay()));
        pointtaglog.set("employee", employeeId);
        pointtaglog.set("accesstag", row.getString("accesstag"));
        pointtaglog.set("multipoint", row.getDate("signpoint"));
        pointtaglog.set("multipointutc", row.getDate("multipointutc"));
        pointtaglog.set("timezone", row.getLong("timezone"));
        pointtaglog.set("source", row.getDynamicObject("source"));
        // "timezone" and "device" are read as ids, matching how `generateEntry` stored them.
        pointtaglog.set("device", row.getLong("device"));
        // 匹配日期在应刷日期之前为1，否则为0
        pointtaglog.set("worktag", isPreDate ? "1" : "0");
        pointtaglog.set("pointtag", row.getString("pointtag"));
        pointtaglog.set("applyreason", row.getDynamicObject("applyreason"));

        // The employee filter is shared by both deletes, so neither delete can touch another
        // employee's logs.
        QFilter employeeFilter = new QFilter("employee", "=", employeeId);
        QFilter currentDateFilter = new QFilter("vestingdate", "=", WTCDateUtils.toDate(currentDay.atStartOfDay()));
        QFilter signPointFilter = new QFilter("multipoint", "=", row.getDate("signpoint"));
        //先删除原应刷日期对应数据
        serviceHelper.deleteByFilter(new QFilter[]{employeeFilter, currentDateFilter, signPointFilter});
        // The first delete removes the earlier log for this punch under the shift date. The second
        // removes every log of this employee on the target day with the same work tag, regardless
        // of punch time.
        QFilter dateFilter = new QFilter("vestingdate", "=", WTCDateUtils.toDate(manualDay.atStartOfDay()));
        // Uses the same "1"/"0" rule as the "worktag" value set on the new log, so the second
        // delete targets logs of the same direction.
        QFilter workTagFilter = isPreDate ? new QFilter("worktag", "=", "1") : new QFilter("worktag", "=", "0");
        //再删除匹配日期对应数据
        serviceHelper.deleteByFilter(new QFilter[]{employeeFilter, dateFilter, workTagFilter});

        // Saved only after both deletes, so the new log cannot be removed by either of them.
        serviceHelper.saveOne(pointtaglog);
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // A form opened without a parent view just closes; otherwise the parent runs "refresh" and
        // the action is sent to it so that it shows the new tags.
        if (null != getView().getParentView()) {
            getView().getParentView().invokeOperation("refresh");
            getView().sendFormAction(getView().getParentView());
        }
    }
}
